/*
 * Move outcome: moved is a count, zero unless one is given.
 */
package ru.welverix.studio.data

data class LibraryMoveResponse(
    val success: Boolean = false,
    val error: String? = null,
    val moved: Int = 0
)
