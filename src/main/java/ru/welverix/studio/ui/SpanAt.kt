/*
 * Converts an item-based span function into the index-based form that a lazy grid's span callback
 * takes.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Span плитки сетки по индексу (см. [KeyAt]). */
private class SpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
