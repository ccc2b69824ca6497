/*
 * Carries the signed-in user's nickname, or null when there is none.
 */
package ru.welverix.studio.data

data class SessionUser(val nickname: String? = null)
