/*
 * Keeps a single CSRF token in SharedPreferences under CSRF_KEY, trimmed when saved and again when
 * loaded.
 */
package ru.welverix.studio.data

import android.content.SharedPreferences

/**
 * Сохраняет CSRF токен для mutating-запросов (POST/PUT/DELETE/...)
 */
class CsrfTokenStore(private val prefs: SharedPreferences) {
    fun save(token: String) {
        val trimmed = token.trim()
        prefs.edit().putString(CSRF_KEY, trimmed).apply()
    }

    /**
     * Returns an empty string when no token is stored.
     */
    fun load(): String = prefs.getString(CSRF_KEY, "")?.trim().orEmpty()

    fun clear() {
        prefs.edit().remove(CSRF_KEY).apply()
    }
}
