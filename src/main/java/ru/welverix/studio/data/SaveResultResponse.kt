/*
 * Reports success, defaulting to false, with an optional error and library reference.
 */
package ru.welverix.studio.data

data class SaveResultResponse(
    val success: Boolean = false,
    val error: String? = null,
    val reference: LibraryReference? = null
)
