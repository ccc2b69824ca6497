/*
 * Carries a catalog reply of image, cutout and video model lists; success defaults to false and
 * every other field to null, so any list may be absent.
 */
package ru.welverix.studio.data

data class CatalogResponse(
    val success: Boolean = false,
    val error: String? = null,
    val imageModels: List<ImageModel>? = null,
    val imageFamilies: List<ImageFamily>? = null,
    val cutoutModels: List<ImageModel>? = null,
    val videoT2v: List<VideoModel>? = null,
    val videoI2v: List<VideoModel>? = null,
    val videoFamilies: List<VideoFamily>? = null,
    val cutoutIconUrl: String? = null
)
