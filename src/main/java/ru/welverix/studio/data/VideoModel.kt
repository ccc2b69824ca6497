/*
 * Describes one video model as an immutable value: its supported options, reference-media counts,
 * size and duration limits, and two-level price and credit maps, with no behaviour of its own.
 */
package ru.welverix.studio.data

/**
 * Every property has a default, so an instance can be built with no arguments; collections default
 * to null and numeric limits to 0, except promptMax at 4000.
 */
data class VideoModel(
    val id: String? = null,
    val name: String? = null,
    val supportedResolutions: List<String>? = null,
    val supportedDurations: List<String>? = null,
    val prices: Map<String, Map<String, Double>>? = null,
    val supportsAspectRatio: Boolean = false,
    val supportedAspectRatios: List<String>? = null,
    val supportedModes: List<String>? = null,
    val seedance: Boolean = false,
    val referenceImages: Int = 0,
    val referenceVideos: Int = 0,
    val referenceAudios: Int = 0,
    val generateAudio: Boolean = false,
    val webSearch: Boolean = false,
    val promptMax: Int = 4000,
    val durationMin: Int = 0,
    val durationMax: Int = 0,
    val creditRates: Map<String, Map<String, Double>>? = null,
    val videoMaxBytes: Long = 0,
    val audioMaxBytes: Long = 0
)
