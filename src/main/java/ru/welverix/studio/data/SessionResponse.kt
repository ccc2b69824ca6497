/*
 * Session reply with sign-in flag, CSRF token, error and user; all defaulted.
 */
package ru.welverix.studio.data

data class SessionResponse(
    val authenticated: Boolean = false,
    val csrfToken: String? = null,
    val error: String? = null,
    val user: SessionUser? = null
)
