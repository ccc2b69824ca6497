/*
 * Delete outcome: the removed ids, or null when none are supplied.
 */
package ru.welverix.studio.data

data class LibraryDeleteResponse(
    val success: Boolean = false,
    val error: String? = null,
    val removed: List<String>? = null
)
