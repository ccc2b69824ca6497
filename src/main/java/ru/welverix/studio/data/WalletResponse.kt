/*
 * Wallet reply carrying a success flag or error, the balance, free-generation counts and
 * transaction history.
 */
package ru.welverix.studio.data

data class WalletResponse(
    val success: Boolean = false,
    val error: String? = null,
    val balance: Double? = null,
    val freeGenerations: Map<String, Double>? = null,
    val transactions: List<WalletTransaction>? = null,
)
