/*
 * Tap handler for a history tile: in selection mode it toggles the tile's job, otherwise it opens
 * the viewer at that job and image index.
 */
package ru.welverix.studio.ui

import ru.welverix.studio.logic.HistoryTile

internal class HistoryTileClick(
    private val state: StudioUiState,
    private val vm: StudioViewModel,
    private val tile: HistoryTile,
) : Function0<Unit> {
    override fun invoke() {
        if (state.selectingHistory) {
            vm.toggleHistorySelection(id = tile.jobId)
            return
        }
        vm.openViewer(jobId = tile.jobId, index = tile.imageIndex)
    }
}
