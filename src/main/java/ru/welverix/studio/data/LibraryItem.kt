/*
 * One library entry: kind, optional preview and thumb URLs, folderId, jobId, index.
 */
package ru.welverix.studio.data

data class LibraryItem(
    val id: String = "",
    val kind: String = "",
    val previewUrl: String? = null,
    val thumbUrl: String? = null,
    val folderId: String? = null,
    val jobId: String? = null,
    val index: Int = 0
)
