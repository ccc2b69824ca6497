/*
 * Lazy-list item renderer that looks up the wallet transaction at index i and draws it with
 * TransactionRow.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.welverix.studio.data.WalletTransaction

class WalletItemContent(private val items: List<WalletTransaction>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside the list throws IndexOutOfBoundsException from List.get.
        val transaction = items[i]
        TransactionRow(transaction)
    }
}
