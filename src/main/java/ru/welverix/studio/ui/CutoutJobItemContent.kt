package ru.welverix.studio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.welverix.studio.data.StudioJob

/**
 * The index must be within items, or get throws. All rows share one vm.
 */
internal class CutoutJobItemContent(
    private val items: List<StudioJob>,
    private val vm: StudioViewModel,
) {
    // Row content for one active job in the cutout list
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        ActiveJobRow(
            items.get(index),
            vm,
        )
    }
}
