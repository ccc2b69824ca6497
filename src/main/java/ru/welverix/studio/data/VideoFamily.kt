package ru.welverix.studio.data

/**
 * Groups video variants under an id, name and icon; every field may be null.
 */
data class VideoFamily(
    val id: String? = null,
    val name: String? = null,
    val iconUrl: String? = null,
    val variants: List<VideoVariant>? = null,
)
