package ru.welverix.studio.data

import android.content.SharedPreferences

/**
 * Сохраняет CSRF токен для mutating-запросов (POST/PUT/DELETE/...)
 */
class CsrfTokenStore(private val prefs: SharedPreferences) {
    fun save(token: String) {
        // Trimmed here and again on load, so stray whitespace never reaches the header.
        val trimmed = token.trim()
        prefs.edit().putString("csrf_token", trimmed).apply()
    }

    /**
     * A missing key yields an empty string, which the interceptor skips.
     */
    fun load(): String = prefs.getString("csrf_token", "")?.trim().orEmpty()

    fun clear() {
        prefs.edit().remove("csrf_token").apply()
    }
}
