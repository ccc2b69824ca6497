/*
 * Builds the sign-in start URL for the vk or yandex provider and checks the redirect that brings
 * the user back to the app. authStartUrl sends a nonce and request id that the caller has to keep.
 * parseStudioAuthCallback later accepts the redirect only from an allowed link host or the custom
 * scheme. It also needs the code to arrive with those same two values, and then returns them as
 * AuthClaimParts.
 */
package ru.welverix.studio.logic

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal const val AUTH_PROVIDER_VK = "vk"
internal const val AUTH_PROVIDER_YANDEX = "yandex"

/**
 * Trims and lowercases the input, so " VK " becomes "vk"; any other provider gives null.
 */
internal fun authProviderOrNull(provider: String): String? {
    val normalized = provider.trim().lowercase()
    return if (normalized == AUTH_PROVIDER_VK || normalized == AUTH_PROVIDER_YANDEX) {
        normalized
    } else {
        null
    }
}

internal fun authStartUrl(
    baseUrl: String,
    provider: String,
    appRedirect: String,
    deviceId: String,
    nonce: String,
    requestId: String,
): String {
    val normalized = authProviderOrNull(provider)
        ?: throw IllegalArgumentException("unsupported auth provider")
    val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
    return "${base}videos/mobile/auth/start?provider=${enc(normalized)}" +
            "&app_redirect=${enc(appRedirect)}&device_id=${enc(deviceId)}" +
            "&nonce=${enc(nonce)}&request_id=${enc(requestId)}"
}

private fun enc(s: String): String = URLEncoder.encode(s, StandardCharsets.UTF_8)

/**
 * Parses the auth redirect. Accepts the HTTPS app link and the custom scheme.
 * Returns null unless the callback carries a code together with the expected
 * nonce and request id.
 */
internal fun parseStudioAuthCallback(
    uriString: String,
    expectedNonce: String,
    expectedRequestId: String,
): AuthClaimParts? {
    val u = try {
        URI(uriString.trim())
    } catch (_: Throwable) {
        return null
    }

    val allowed = (
            (u.scheme == "https" &&
                    u.host?.lowercase() in STUDIO_APP_LINK_HOSTS &&
                    u.path == STUDIO_AUTH_PATH)
                    ||
                    (u.scheme == URI(STUDIO_CUSTOM_REDIRECT).scheme &&
                            u.host == "auth" &&
                            (u.path == "/complete" || u.path.isNullOrEmpty()))
            )
    if (!allowed) return null

    // Splits the raw query and decodes each part only after splitting, so an encoded & or = inside
    // a value survives; a repeated key keeps its last value.
    val params = (u.rawQuery ?: "")
        .split("&")
        .filter { it.isNotBlank() }
        .associate {
            val kv = it.split("=", limit = 2)
            val k = URLDecoder.decode(kv[0], StandardCharsets.UTF_8)
            val v = URLDecoder.decode(if (kv.size > 1) kv[1] else "", StandardCharsets.UTF_8)
            k to v
        }

    val code = params["mobile_code"].orEmpty()
    val nonce = params["mobile_nonce"].orEmpty()
    val reqId = params["mobile_request"].orEmpty()
    if (code.isBlank()) return null
    // Blank expected values are rejected outright, so a callback without a nonce and request id
    // cannot match empty ones.
    if (expectedNonce.isBlank() || expectedRequestId.isBlank()) return null
    if (nonce != expectedNonce || reqId != expectedRequestId) return null
    return AuthClaimParts(code, nonce, reqId)
}
