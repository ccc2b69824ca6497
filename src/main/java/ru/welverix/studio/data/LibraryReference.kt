/*
 * A library reference: an id, plus an optional preview URL and folder id.
 */
package ru.welverix.studio.data

data class LibraryReference(
    val id: String = "",
    val previewUrl: String? = null,
    val folderId: String? = null
)
