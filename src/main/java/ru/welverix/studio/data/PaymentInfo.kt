/*
 * Holds one payment's label, amount, link, status and creation time; every field has a default.
 */
package ru.welverix.studio.data

data class PaymentInfo(
    val label: String? = null,
    val amount: Double = 0.0,
    val paymentUrl: String? = null,
    val status: String? = null,
    val createdAt: String? = null
)
