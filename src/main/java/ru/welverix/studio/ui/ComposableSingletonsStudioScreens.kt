/*
 * Keeps fixed composable lambdas for studio screens as stored singletons: Russian button labels
 * for RowScope slots, plus a heading and an empty-state note for a transactions list.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsStudioScreens {
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить", color = studioDanger)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = studioMuted)
    }

    /**
     * The LazyItemScope receiver lets these two lambdas be passed straight in as lazy list item
     * content.
     */
    internal val transactionsHeading: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Транзакции")
    }

    internal val noTransactionsNote: @Composable LazyItemScope.() -> Unit = {
        Text("Тут пока пусто", color = studioMuted)
    }

    internal val topupLabel: @Composable RowScope.() -> Unit = {
        Text("Пополнить", color = studioAccent)
    }
}
