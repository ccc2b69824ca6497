/*
 * Handles swipe-down dismissal of a panel: vertical drags build up the shared dragOffset, and on
 * release the panel is dismissed or snapped back.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal class PanelDragHandler(
    private val onDismiss: Function0<Unit>,
    private val dragOffset: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each drag delta is consumed and added to dragOffset, clamped at 0, so upward drags never
        // lift the panel above rest; a cancel resets the offset to 0.
        detectVerticalDragGestures(
            onDragEnd = {
                if (dragOffset.floatValue > 72.dp.toPx()) {
                    // The 72 dp threshold is converted to pixels, so at density 2 an offset above
                    // 144 px dismisses; otherwise the offset resets to 0.
                    onDismiss.invoke()
                } else {
                    dragOffset.floatValue = 0.0f
                }
            },
            onDragCancel = { dragOffset.floatValue = 0.0f },
            onVerticalDrag = { change: PointerInputChange, dragAmount: Float ->
                change.consume()
                dragOffset.floatValue =
                    (dragOffset.floatValue + dragAmount).coerceAtLeast(minimumValue = 0.0f)
            },
        )
    }
}
