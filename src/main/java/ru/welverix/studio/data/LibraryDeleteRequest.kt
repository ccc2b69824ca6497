/*
 * Carries the library item ids to delete in a single request.
 */
package ru.welverix.studio.data

data class LibraryDeleteRequest(
    val ids: List<String>
)
