/*
 * A gallery cell: a result URL, or a null URL with the active or failed flag set.
 */
package ru.welverix.studio.logic

data class HistoryTile(
    val jobId: String,
    val imageIndex: Int,
    val url: String?,
    val failed: Boolean,
    val active: Boolean,
    val video: Boolean,
)
