package ru.welverix.studio.ui

/**
 * The inputs of a submitted request that are kept: images, cutout, video, first/last frames
 * and the reference images, videos and audios, each as an id/name pair.
 */
internal data class KeptSubmission(
    val images: List<Pair<Long, String>> = emptyList(),
    val cutout: Pair<Long, String>? = null,
    val video: Pair<Long, String>? = null,
    val first: Pair<Long, String>? = null,
    val last: Pair<Long, String>? = null,
    val refImages: List<Pair<Long, String>> = emptyList(),
    val refVideos: List<Pair<Long, String>> = emptyList(),
    val refAudios: List<Pair<Long, String>> = emptyList(),
)
