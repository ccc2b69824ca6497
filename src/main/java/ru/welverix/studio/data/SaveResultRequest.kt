/*
 * Names a job and a result index, plus an optional folder id.
 */
package ru.welverix.studio.data

data class SaveResultRequest(
    val jobId: String,
    val index: Int,
    val folderId: String? = null
)
