/*
 * Pairs a job id with an index; equal when both match.
 */
package ru.welverix.studio.ui

data class SaveTarget(
    val jobId: String,
    val index: Int,
)
