/*
 * Result of a folder call: success flag, optional error, optional folder.
 */
package ru.welverix.studio.data

data class FolderResponse(
    val success: Boolean = false,
    val error: String? = null,
    val folder: LibraryFolder? = null
)
