/*
 * Holds optional video inputs as one immutable value: frame URLs, reference media URLs, reference
 * video lengths, and audio and web-search flags.
 */
package ru.welverix.studio.data

/**
 * Every field defaults to null, so an unset Boolean flag stays distinct from an explicit false.
 */
data class VideoOptions(
    val firstFrameUrl: String? = null,
    val lastFrameUrl: String? = null,
    val referenceImageUrls: List<String>? = null,
    val referenceVideoUrls: List<String>? = null,
    val referenceAudioUrls: List<String>? = null,
    val referenceVideoLengths: List<Double>? = null,
    val generateAudio: Boolean? = null,
    val webSearch: Boolean? = null
)
