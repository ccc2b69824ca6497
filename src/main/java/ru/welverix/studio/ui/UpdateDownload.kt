/*
 * Immutable snapshot of an update download's phase, byte progress, message, and file name and
 * path; every field has a default.
 */
package ru.welverix.studio.ui

data class UpdateDownload(
    val phase: UpdatePhase = UpdatePhase.Idle,
    val bytes: Long = 0,
    val total: Long = 0,
    val message: String = "",
    val fileName: String = "",
    val filePath: String = "",
)
