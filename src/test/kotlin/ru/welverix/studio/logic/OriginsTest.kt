/*
 * Checks the pure address and sign-in helpers by feeding them literal inputs and comparing the
 * results with expected strings or null. The helpers covered turn a typed site address into an
 * https origin, rank candidate origins, choose the sign-in return address, build the sign-in start
 * URL, and accept or refuse the sign-in callback. The tests share no state, so they can run in any
 * order.
 */
package ru.welverix.studio.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Which site addresses the app will talk to, and which sign-in returns it accepts. */
class OriginsTest {
    @Test
    fun siteOriginIsHttpsHostInCanonicalForm() {
        // An explicit http scheme is refused outright rather than upgraded to https.
        assertNull(parseSiteOrigin("http://studio.example"))
        // An origin carrying user info is refused.
        assertNull(parseSiteOrigin("https://user:pw@studio.example"))
        // An underscore makes the host invalid.
        assertNull(parseSiteOrigin("https://bad_host.example"))
        // Blank input gives null, not an origin built from an empty host.
        assertNull(parseSiteOrigin("  "))
        // A bare host gets https, and www is folded to the apex that the App Links name.
        assertEquals("https://studio.example", parseSiteOrigin(" www.studio.example "))
        // The scheme and host are lowercased, the default port 443 is dropped, and the path is
        // discarded.
        assertEquals("https://host.example", parseSiteOrigin("HTTPS://Host.Example:443/any/path"))
        // A non-default port is kept when the bare host gets its https scheme.
        assertEquals("https://localhost:8443", parseSiteOrigin("localhost:8443"))
        // A Cyrillic domain typed on the settings page is kept in its ASCII form, port and all.
        assertEquals("https://xn--e1afmkfd.xn--p1ai:8443", parseSiteOrigin("https://пример.рф:8443"))
        // User info is refused for a non-ASCII host too.
        assertNull(parseSiteOrigin("https://user@пример.рф"))
    }

    @Test
    fun candidatesKeepPriorityAndDropDuplicatesAndJunk() {
        // The inputs are a refused http address, a www form of studio2, and a list holding one new
        // host plus studio2 again.
        val got = siteOriginCandidates("http://plain.example", "www.studio2.example", listOf("cache.example", "https://studio2.example"))
        assertEquals(listOf("https://studio2.example", "https://cache.example", "https://studio.example"), got)
    }

    @Test
    fun appRedirectIsTheAppLinkOnlyOnKnownHostsAtTheDefaultPort() {
        // After www folding, a known host at the default port gets the https App Link path.
        assertEquals("https://studio.example$STUDIO_AUTH_PATH", studioAppRedirect("www.studio.example"))
        // The same host on another port falls back to the custom-scheme return.
        assertEquals(STUDIO_CUSTOM_REDIRECT, studioAppRedirect("https://studio.example:8443"))
        assertEquals(STUDIO_CUSTOM_REDIRECT, studioAppRedirect("https://other.example"))
        assertEquals(STUDIO_CUSTOM_REDIRECT, studioAppRedirect("http://studio.example"))
    }

    @Test
    fun authStartUrlCarriesTheNormalizedProviderAndEncodedReturn() {
        // The provider is trimmed and lowercased, the return address is percent-encoded, and the
        // space in the nonce becomes "+". Parameters appear in a fixed order.
        val url = authStartUrl("https://h.example", " VK ", STUDIO_CUSTOM_REDIRECT, "d", "n 1", "r")
        assertEquals(
            "https://h.example/videos/mobile/auth/start?provider=vk&app_redirect=examplestudio%3A%2F%2Fauth%2Fcomplete" +
                "&device_id=d&nonce=n+1&request_id=r",
            url,
        )
        // Here the origin ends in a slash and the provider is google; the call must throw
        // IllegalArgumentException instead of building a URL.
        assertThrows(IllegalArgumentException::class.java) { authStartUrl("https://h.example/", "google", "x", "d", "n", "r") }
    }

    @Test
    fun authCallbackNeedsAKnownReturnAndTheExpectedNonceAndRequest() {
        // The code is percent-encoded, so it must be decoded only after the query is split into
        // pairs.
        val query = "?mobile_code=a%26b%3Dc&mobile_nonce=n1&mobile_request=r1"
        // Encoded "&" and "=" inside the code survive the split.
        assertEquals(
            AuthClaimParts("a&b=c", "n1", "r1"),
            parseStudioAuthCallback("https://STUDIO2.example$STUDIO_AUTH_PATH$query", "n1", "r1"),
        )
        assertEquals("a&b=c", parseStudioAuthCallback("examplestudio://auth/complete$query", "n1", "r1")?.code)
        // The custom scheme is accepted with no /complete path as well.
        assertEquals("a&b=c", parseStudioAuthCallback("examplestudio://auth$query", "n1", "r1")?.code)
        // Each input passes itself as the assertion message, so a failure names the callback that
        // slipped through. The cases are a wrong host, a wrong path, a wrong custom host, plain
        // http, a missing code, a wrong nonce, a wrong request and an unparsable string.
        listOf(
            "https://evil.example$STUDIO_AUTH_PATH$query",
            "https://studio.example/other$query",
            "examplestudio://other/complete$query",
            "http://studio.example$STUDIO_AUTH_PATH$query",
            "examplestudio://auth/complete?mobile_nonce=n1&mobile_request=r1",
            "examplestudio://auth/complete?mobile_code=c&mobile_nonce=n2&mobile_request=r1",
            "examplestudio://auth/complete?mobile_code=c&mobile_nonce=n1&mobile_request=r2",
            "not a uri",
        ).forEach { assertNull(it, parseStudioAuthCallback(it, "n1", "r1")) }
        // With nothing pending, a callback that also lacks both values is still refused.
        assertNull(parseStudioAuthCallback("examplestudio://auth/complete?mobile_code=c", "", ""))
    }
}
