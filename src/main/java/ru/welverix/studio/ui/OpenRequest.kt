/*
 * Describes a URL to open, whether to open it externally, and a preferVk flag that defaults to
 * false.
 */
package ru.welverix.studio.ui

data class OpenRequest(
    val url: String,
    val external: Boolean,
    val preferVk: Boolean = false,
)
