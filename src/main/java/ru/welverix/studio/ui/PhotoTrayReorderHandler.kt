/*
 * Turns a long-press followed by a drag on one tray photo into reorder calls that move it one slot
 * at a time. It shares draggingId and dragOffset with the tray, which reads them to know which
 * photo is lifted and how far. Drag start, end and cancel all reset the offset to zero. Start and
 * cancel also set or clear draggingId, so no stale drag state survives an interrupted gesture.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Long-press + горизонтальный drag меняет порядок фото в ленте. [currentOnMove] вызывается только
// при пересечении порога в полслота, после чего [dragOffset] компенсируется ровно на один слот.
// Позиция ищется по [PhotoRef.id] перетаскиваемого фото.
internal class PhotoTrayReorderHandler(
    private val photo: PhotoRef,
    private val haptic: HapticFeedback,
    private val draggingId: MutableState<Long?>,
    private val dragOffset: MutableFloatState,
    private val slotPx: Float,
    private val currentPhotos: State<List<PhotoRef>>,
    private val currentOnMove: State<((Int, Int) -> Unit)?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = {
                draggingId.value = photo.id
                dragOffset.floatValue = 0f
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            },
            onDragEnd = {
                draggingId.value = null
                dragOffset.floatValue = 0f
            },
            onDragCancel = {
                draggingId.value = null
                dragOffset.floatValue = 0f
            },
        ) { change, drag ->
            change.consume() // претендуем на драг
            dragOffset.floatValue += drag.x
            // The index is re-read from currentPhotos on every event. If the photo is no longer in
            // the list, the event only adds to the offset and triggers no move.
            val idx = currentPhotos.value.indexOfFirst { it.id == photo.id }
            if (idx < 0) return@detectDragGesturesAfterLongPress
            val half = slotPx / 2f
            when {
                // Example: with slotPx 100 the threshold is 50. An offset of 60 moves idx to idx +
                // 1 and leaves 60 - 100 = -40. The photo therefore stays under the finger instead
                // of jumping. At the last index no move happens and the offset keeps growing.
                dragOffset.floatValue > half && idx < currentPhotos.value.lastIndex -> {
                    currentOnMove.value?.invoke(idx, idx + 1)
                    dragOffset.floatValue -= slotPx // компенсация на один слот
                }
                dragOffset.floatValue < -half && idx > 0 -> {
                    currentOnMove.value?.invoke(idx, idx - 1)
                    dragOffset.floatValue += slotPx
                }
            }
        }
    }
}
