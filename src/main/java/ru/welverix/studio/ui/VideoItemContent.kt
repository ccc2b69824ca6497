/*
 * Lazy-list item renderer that looks up the job at index i and draws it as an ActiveJobRow bound
 * to the view model.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.welverix.studio.data.StudioJob

class VideoItemContent(
    private val items: List<StudioJob>,
    private val vm: StudioViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside the list throws IndexOutOfBoundsException from List.get.
        val job = items[i]
        ActiveJobRow(job, vm)
    }
}
