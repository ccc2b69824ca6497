/*
 * Bundles a code with device, nonce and request identifiers, all required.
 */
package ru.welverix.studio.data

data class AuthClaimRequest(
    val code: String,
    val deviceId: String,
    val nonce: String,
    val requestId: String
)
