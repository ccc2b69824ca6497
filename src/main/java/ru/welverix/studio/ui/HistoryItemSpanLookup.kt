package ru.welverix.studio.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class HistoryItemSpanLookup(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>?,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Resolves the span for the item at p2. Throws when span is null or p2 is out of range.
     */
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int,
    ): GridItemSpan {
        span!!
        val itemSpan: GridItemSpan = span.invoke(p1, items.get(p2))
        return itemSpan
    }
}
