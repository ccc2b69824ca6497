/*
 * Top-up reply; success defaults to false, error and payment to null.
 */
package ru.welverix.studio.data

data class TopupResponse(
    val success: Boolean = false,
    val error: String? = null,
    val payment: PaymentInfo? = null,
)
