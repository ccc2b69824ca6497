/*
 * Long-press handler for a history tile: it finds the tile's job in state.jobs by id, then plays a
 * long-press haptic and starts history selection on that job.
 */
package ru.welverix.studio.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import ru.welverix.studio.data.StudioJob
import ru.welverix.studio.logic.HistoryTile

internal class HistoryLongPressAction(
    private val state: StudioUiState,
    private val haptic: HapticFeedback,
    private val vm: StudioViewModel,
    private val tile: HistoryTile,
) : Function0<Unit> {
    override fun invoke() {
        val job: StudioJob? = state.jobs.firstOrNull { it.id == tile.jobId }
        if (job != null) {
            // An active job cannot start selection and gives no haptic; a job that is not found
            // does nothing.
            if (job.isActive) return
            haptic.performHapticFeedback(hapticFeedbackType = HapticFeedbackType.LongPress)
            vm.beginHistorySelection(id = tile.jobId)
        }
    }
}
