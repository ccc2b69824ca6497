/*
 * One wallet entry with its amount, type, description and creation time; every field has a
 * default.
 */
package ru.welverix.studio.data

data class WalletTransaction(
    val id: Int = 0,
    val amount: Double = 0.0,
    val type: String? = null,
    val description: String? = null,
    val createdAt: String? = null,
)
