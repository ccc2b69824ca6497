/*
 * Reports success, defaulting to false, with an optional error and URL.
 */
package ru.welverix.studio.data

data class UsePhotoResponse(
    val success: Boolean = false,
    val error: String? = null,
    val url: String? = null
)
