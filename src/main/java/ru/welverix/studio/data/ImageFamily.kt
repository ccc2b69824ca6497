/*
 * Image model family with an icon URL and a list of ImageVersionModel, all nullable.
 */
package ru.welverix.studio.data

data class ImageFamily(
    val id: String? = null,
    val name: String? = null,
    val iconUrl: String? = null,
    val versionModels: List<ImageVersionModel>? = null,
)
