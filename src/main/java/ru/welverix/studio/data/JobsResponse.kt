/*
 * Result listing jobs: a success flag, optional error and a nullable job list.
 */
package ru.welverix.studio.data

data class JobsResponse(
    val success: Boolean = false,
    val error: String? = null,
    val jobs: List<StudioJob>? = null,
)
