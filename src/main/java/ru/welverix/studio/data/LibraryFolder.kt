/*
 * Pairs a library folder's id with its display name.
 */
package ru.welverix.studio.data

data class LibraryFolder(
    val id: String = "",
    val name: String = ""
)
