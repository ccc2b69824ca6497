/*
 * Describes one video option: its label, two model ids and an image limit.
 */
package ru.welverix.studio.data

data class VideoVariant(
    val id: String? = null,
    val label: String? = null,
    val t2vModelId: String? = null,
    val i2vModelId: String? = null,
    val i2vMaxImages: Int = 0,
)
