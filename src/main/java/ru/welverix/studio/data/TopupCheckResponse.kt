/*
 * Top-up check result; success defaults to false and every other field defaults to null.
 */
package ru.welverix.studio.data

data class TopupCheckResponse(
    val success: Boolean = false,
    val error: String? = null,
    val balance: Double? = null,
    val credited: List<CreditedPayment>? = null,
    val payments: List<PaymentInfo>? = null,
)
