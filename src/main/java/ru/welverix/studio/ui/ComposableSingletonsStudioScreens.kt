package ru.welverix.studio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsStudioScreens {
    /**
     * The destructive action uses the danger colour, and cancel uses the muted colour.
     */
    internal val lambda1837332043: @Composable RowScope.() -> Unit = {
        Text("Удалить", color = studioDanger)
    }

    internal val lambda1912762679: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = studioMuted)
    }

    /**
     * These are lazy list item bodies, so they only work inside an item or items block.
     */
    internal val lambda1257518384: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Транзакции")
    }

    internal val lambda1560453009: @Composable LazyItemScope.() -> Unit = {
        Text("Тут пока пусто", color = studioMuted)
    }

    internal val lambda897306586: @Composable RowScope.() -> Unit = {
        Text("Пополнить", color = studioAccent)
    }
}
