/*
 * Result of one job call: a success flag, optional error, job and balance.
 */
package ru.welverix.studio.data

data class JobResponse(
    val success: Boolean = false,
    val error: String? = null,
    val job: StudioJob? = null,
    val balance: Double? = null,
)
