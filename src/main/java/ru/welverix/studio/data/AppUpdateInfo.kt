/*
 * Describes an app update; every field has a default, so a no-argument instance means nothing
 * available and not forced.
 */
package ru.welverix.studio.data

data class AppUpdateInfo(
    val available: Boolean = false,
    val downloadUrl: String = "",
    val fileName: String = "",
    val fileSizeBytes: Long = 0L,
    val fileUpdatedAt: Long = 0L,
    val artifactKey: String = "",
    val title: String = "",
    val body: String = "",
    val force: Boolean = false,
)
