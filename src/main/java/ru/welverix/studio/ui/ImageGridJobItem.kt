/*
 * Draws the job at a given position in items as an ActiveJobRow. It passes the view model along to
 * the row, and the scope argument is not read.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.welverix.studio.data.StudioJob

class ImageGridJobItem(
    private val items: List<StudioJob>,
    private val vm: StudioViewModel
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val job = items[index]
        ActiveJobRow(job = job, vm = vm)
    }
}
