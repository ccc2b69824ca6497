/*
 * Holds one cookie's name, value, expiry, scope and security flags as plain values.
 */
package ru.welverix.studio.data

internal data class StoredCookie(
    val name: String,
    val value: String,
    val expiresAt: Long,
    val domain: String,
    val path: String,
    val secure: Boolean,
    val httpOnly: Boolean,
    val hostOnly: Boolean,
)
