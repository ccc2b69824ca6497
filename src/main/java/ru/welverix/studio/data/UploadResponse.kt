/*
 * Upload result whose fields all have defaults, so absent values read as false or null.
 */
package ru.welverix.studio.data

data class UploadResponse(
    val success: Boolean = false,
    val error: String? = null,
    val url: String? = null,
    val kind: String? = null,
    val durationSeconds: Double? = null,
)
