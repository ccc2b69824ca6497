/*
 * Bundles a success flag, an optional error and an optional list of reference items.
 */
package ru.welverix.studio.data

data class ReferencesResponse(
    val success: Boolean = false,
    val error: String? = null,
    val references: List<ReferenceItem>? = null
)
