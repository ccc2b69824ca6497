package ru.welverix.studio.logic

import java.net.IDN
import java.net.URI
import java.net.URL

const val SITE_ORIGIN_DEFAULT = "https://studio.example"

/** Встроенные адреса сайта. */
val SITE_ORIGIN_BUILTIN = listOf("https://studio.example", "https://studio2.example")

/** Путь-страница «вернись в приложение» на сайте (verified App Link). */
const val STUDIO_AUTH_PATH = "/studio-app/auth/complete"

/** Fallback-редирект, если отдельный адрес не разрешён. */
const val STUDIO_CUSTOM_REDIRECT = "examplestudio://auth/complete"

/** Хосты с verified App Links. */
val STUDIO_APP_LINK_HOSTS = setOf("studio.example", "studio2.example")

// www-хосты сводятся к основному домену.
private val SITE_ORIGIN_APEX = mapOf(
    "www.studio.example" to "studio.example",
    "www.studio2.example" to "studio2.example",
)

// Pattern the normalized host must match.
private val SITE_HOST_RE = Regex("[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*")

/** Origin whitelist: accepts only `https://<host>` whose normalized host matches [SITE_HOST_RE].
 *  Rejects plain http, userinfo, empty or over-long values. A missing scheme defaults to https;
 *  www hosts are mapped to their apex. A non-default valid port is kept, 443 is dropped. */
fun parseSiteOrigin(raw: String): String? {
    val value = raw.trim()
    if (value.isEmpty() || value.length > 300) return null
    val candidate = if ("://" in value) value else "https://$value"
    // URL, unlike URI, gives the host of a non-ASCII domain name, which IDN turns into ASCII below.
    val url = runCatching { URL(candidate) }.getOrNull() ?: return null
    if (!url.protocol.equals("https", ignoreCase = true)) return null
    if (!url.userInfo.isNullOrBlank()) return null
    val domain = url.host?.trim()?.lowercase().orEmpty()
    if (domain.isEmpty()) return null
    var host = runCatching { IDN.toASCII(domain, IDN.ALLOW_UNASSIGNED) }
        .getOrNull()?.lowercase().orEmpty()
    if (host.isEmpty() || host.length > 253 || !host.matches(SITE_HOST_RE)) return null
    host = SITE_ORIGIN_APEX[host] ?: host

    val port = url.port
    if (port != -1 && port != 443) {
        if (port !in 1..65535) return null
        return "https://$host:$port"
    }
    return "https://$host"
}

/** Candidate origins to try on sign-in, trying not only the last-used one. Priority:
 *  user → active → cache → built-in defaults. Each candidate is checked by [parseSiteOrigin];
 *  duplicates are removed, order is preserved. */
fun siteOriginCandidates(userOrigin: String, activeOrigin: String, cached: List<String>): List<String> {
    val out = mutableListOf<String>()
    fun add(raw: String) {
        val parsed = parseSiteOrigin(raw) ?: return
        if (parsed !in out) out.add(parsed)
    }
    add(userOrigin)
    add(activeOrigin)
    cached.forEach { add(it) }
    SITE_ORIGIN_BUILTIN.forEach { add(it) }
    return out
}

/** Where the site sends the browser after sign-in: the verified App Link on a known host
 *  (default port); any other host, a non-default port or an unparsable origin falls back to
 *  the custom-scheme redirect. */
fun studioAppRedirect(origin: String): String {
    val parsed = parseSiteOrigin(origin) ?: return STUDIO_CUSTOM_REDIRECT
    val host = runCatching { URI(parsed) }.getOrNull()?.host?.lowercase().orEmpty()
    val port = runCatching { URI(parsed) }.getOrNull()?.port ?: -1
    return if (host in STUDIO_APP_LINK_HOSTS && port in listOf(-1, 443)) {
        "https://$host$STUDIO_AUTH_PATH"
    } else {
        STUDIO_CUSTOM_REDIRECT
    }
}
