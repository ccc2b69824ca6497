/*
 * Credited payment record: amount defaults to zero, while label and balance may be null.
 */
package ru.welverix.studio.data

data class CreditedPayment(
    val label: String? = null,
    val amount: Double = 0.0,
    val balance: Double? = null,
)
