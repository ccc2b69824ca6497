/*
 * Renders one cell of the history grid. It takes the tile at the given index from items and
 * derives two flags from the shared UI state: whether the tile's job id is among the selected
 * ones, and whether selection mode is on. It then hands both flags and two memoized handlers to
 * HistorySquare.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import ru.welverix.studio.logic.HistoryTile

class HistoryGridItemContent(
    private val items: List<HistoryTile>,
    private val state: StudioUiState,
    private val vm: StudioViewModel,
    private val haptic: HapticFeedback
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val tile = items[index]
        val selected = tile.jobId in state.selectedJobIds
        val selecting = state.selectingHistory
        // Each handler is rebuilt only when one of its remember keys changes, so an unchanged cell
        // keeps the same callback objects across recompositions.
        val onClick = remember(state, vm, tile) {
            HistoryTileClick(state, vm, tile)
        }
        val onLongPress = remember(state, tile, haptic, vm) {
            HistoryLongPressAction(state, haptic, vm, tile)
        }
        HistorySquare(
            tile = tile,
            selected = selected,
            selecting = selecting,
            onClick = onClick,
            onLongClick = onLongPress
        )
    }
}
