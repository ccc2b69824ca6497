/*
 * Result with a nullable list of origin strings, a success flag and an optional error.
 */
package ru.welverix.studio.data

data class OriginsResponse(
    val success: Boolean = false,
    val origins: List<String>? = null,
    val error: String? = null,
)
