/*
 * Pairs a labelled version with optional generation and edit model ids.
 */
package ru.welverix.studio.data

data class ImageVersionModel(
    val id: String? = null,
    val label: String? = null,
    val generationModelId: String? = null,
    val editModelId: String? = null,
)
