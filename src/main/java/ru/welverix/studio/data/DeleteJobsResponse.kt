/*
 * Bulk delete result with a success flag, error text, and removed and busy id lists.
 */
package ru.welverix.studio.data

data class DeleteJobsResponse(val success: Boolean = false, val error: String? = null, val removed: List<String>? = null, val busy: List<String>? = null)
