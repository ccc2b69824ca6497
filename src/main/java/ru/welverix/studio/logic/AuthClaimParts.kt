/*
 * Code, nonce and request id taken from a checked auth redirect.
 */
package ru.welverix.studio.logic

internal data class AuthClaimParts(
    val code: String,
    val nonce: String,
    val requestId: String,
)
