/*
 * Carries a library reply: a success flag defaulting to false, an optional error, folders, view
 * name, items and next offset.
 */
package ru.welverix.studio.data

data class LibraryResponse(
    val success: Boolean = false,
    val error: String? = null,
    val folders: List<LibraryFolder>? = null,
    val view: String? = null,
    val items: List<LibraryItem>? = null,
    val nextOffset: Int? = null
)
