/*
 * Bundles a provider name and access token with device identifiers; only providerUserId is
 * optional.
 */
package ru.welverix.studio.data

data class AuthProviderClaimRequest(
    val provider: String,
    val accessToken: String,
    val deviceId: String,
    val nonce: String,
    val requestId: String,
    val providerUserId: String = "",
)
