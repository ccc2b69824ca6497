/*
 * Parameters for one video generation request. Prompt, model, resolution, duration and inputUrls
 * must always be given, as must aspectRatio and videoMode, though those two may be null; the frame
 * URLs, reference lists and both flags default to null.
 */
package ru.welverix.studio.data

data class VideoGenerateRequest(
    val prompt: String,
    val modelId: String,
    val resolution: String,
    val duration: String,
    val aspectRatio: String?,
    val videoMode: String?,
    val inputUrls: List<String>,
    val firstFrameUrl: String? = null,
    val lastFrameUrl: String? = null,
    val referenceImageUrls: List<String>? = null,
    val referenceVideoUrls: List<String>? = null,
    val referenceAudioUrls: List<String>? = null,
    val generateAudio: Boolean? = null,
    val webSearch: Boolean? = null,
)
