/*
 * Lists the item ids to move and a target folderId, which may be null.
 */
package ru.welverix.studio.data

data class LibraryMoveRequest(
    val ids: List<String>,
    val folderId: String? = null
)
