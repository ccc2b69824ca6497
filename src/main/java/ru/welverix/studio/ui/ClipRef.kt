package ru.welverix.studio.ui

/**
 * A clip: identity, a display name, the optional preview URL, and its length in seconds.
 */
data class ClipRef(val id: Long, val name: String, val url: String? = null, val seconds: Double = 0.0)
