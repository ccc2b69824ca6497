/*
 * Groups a URL, job id and image index, compared as values.
 */
package ru.welverix.studio.ui

internal data class GallerySaveTarget(
    val url: String,
    val jobId: String,
    val imageIndex: Int,
)
