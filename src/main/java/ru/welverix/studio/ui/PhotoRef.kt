/*
 * Holds a photo's numeric id, a preview string and a URL that may be null.
 */
package ru.welverix.studio.ui

data class PhotoRef(
    val id: Long,
    val preview: String,
    val url: String?,
)
