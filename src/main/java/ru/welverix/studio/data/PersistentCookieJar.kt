/*
 * Keeps OkHttp cookies in an in-memory map of lists and mirrors it into SharedPreferences as one
 * JSON array, so cookies outlive the process. The constructor restores unexpired saved cookies
 * first. saveFromResponse replaces any cookie with the same name, domain and path, drops expired
 * ones and rewrites the whole snapshot. loadForRequest returns the unexpired cookies that match
 * the URL. The public methods synchronize on the jar, and persist and restore run only inside them
 * or in init, so the map is changed under one lock.
 */
package ru.welverix.studio.data

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class PersistentCookieJar(private val prefs: SharedPreferences) : CookieJar {
    private val gson = Gson()
    private val store = mutableMapOf<String, MutableList<Cookie>>()

    init {
        restore()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // The grouping key does not affect lookup: loadForRequest scans every group and relies on
        // Cookie.matches, and a cookie replaces its old copy in whichever group holds it.
        val saved = store.getOrPut(url.host) { mutableListOf() }
        // One timestamp serves the whole batch, so every cookie is judged against the same
        // instant.
        val now = System.currentTimeMillis()
        cookies
            .forEach { cookie ->
                store.values.forEach { group ->
                    group.removeAll {
                        it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path
                    }
                }
                // A past expiry is how the server deletes a cookie, so it is removed and not kept.
                if (cookie.expiresAt > now) saved.add(cookie)
            }
        // The full snapshot is rewritten after every response, including ones that only deleted
        // cookies.
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies stay in the map until a later save or restart; here they are only
        // filtered out.
        return store.values.flatten().filter { it.expiresAt > now && it.matches(url) }
    }

    @Synchronized
    fun clear() {
        store.clear()
        // Clears memory and storage together, so a later restore cannot bring the cookies back.
        prefs.edit().remove(COOKIES_KEY).apply()
    }

    private fun persist() {
        // Group keys are not saved; restore regroups the cookies by their domain instead.
        val stored = store.values.flatten().map {
            StoredCookie(
                name = it.name,
                value = it.value,
                expiresAt = it.expiresAt,
                domain = it.domain,
                path = it.path,
                secure = it.secure,
                httpOnly = it.httpOnly,
                hostOnly = it.hostOnly
            )
        }
        prefs.edit().putString(COOKIES_KEY, gson.toJson(stored)).apply()
    }

    private fun restore() {
        // A missing key reads as empty, so nothing is restored.
        val json = prefs.getString(COOKIES_KEY, "").orEmpty()
        if (json.isBlank()) return
        val type = object : TypeToken<List<StoredCookie>>() {}.type
        // Malformed JSON or a null result gives an empty list, so the constructor never throws
        // over bad stored data.
        val parsed = runCatching { gson.fromJson<List<StoredCookie>>(json, type) ?: emptyList() }.getOrDefault(emptyList())
        val now = System.currentTimeMillis()
        parsed.forEach { item ->
            if (item.expiresAt > now) {
                val builder = Cookie.Builder()
                    .name(item.name)
                    .value(item.value)
                    .path(item.path.ifBlank { "/" })
                    .expiresAt(item.expiresAt)
                    .apply {
                        // Host-only cookies are rebuilt with hostOnlyDomain so that they keep
                        // matching only their exact host.
                        if (item.hostOnly) hostOnlyDomain(item.domain) else domain(item.domain)
                        if (item.secure) secure()
                        if (item.httpOnly) httpOnly()
                    }
                // A record the builder rejects is skipped, and the remaining cookies still load.
                runCatching { builder.build() }.getOrNull()?.let { value ->
                    store.getOrPut(item.domain) { mutableListOf() }.add(value)
                }
            }
        }
    }
}
