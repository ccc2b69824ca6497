/*
 * Tells the view model which tile the viewer settled on: pairs sent mid-scroll are skipped, and
 * the page indexes the current tile list.
 */
package ru.welverix.studio.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import ru.welverix.studio.logic.HistoryTile

internal class ViewerFocusCollector(
    private val vm: StudioViewModel,
    private val latestTiles: State<List<HistoryTile>>,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (page, isScrolling) = value
        if (isScrolling) return
        val tiles: List<HistoryTile> = latestTiles.value
        // An out-of-range page, such as page 5 with 3 tiles, reports nothing.
        val tile: HistoryTile? = tiles.getOrNull(page)
        if (tile == null) return
        vm.focusViewer(tile.jobId, tile.imageIndex)
    }
}
