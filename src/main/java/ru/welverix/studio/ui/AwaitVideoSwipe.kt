package ru.welverix.studio.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import androidx.media3.ui.PlayerView
import kotlin.math.abs

// Горизонтальный свайп на видео → onSwipe(±1). Вертикальный жест не поглощается и сразу
// завершает обработку; тап без выхода за touch slop показывает контроллер плеера.
internal suspend fun AwaitPointerEventScope.awaitVideoSwipe(
    playerView: MutableState<PlayerView?>,
    onSwipe: (Int) -> Unit,
) {
    // With requireUnconsumed = false, tracking starts even when a child already consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    val start = down.position
    val touchSlop = viewConfiguration.touchSlop
    var horizontal: Boolean? = null
    var dragX = 0f
    while (true) {
        val event = awaitPointerEvent()
        // The loop ends if the tracked pointer is missing from an event.
        val trackedChange = event.changes.firstOrNull { it.id == down.id } ?: break
        val dx = trackedChange.position.x - start.x
        val dy = trackedChange.position.y - start.y
        // Direction is decided once, by the first movement past touch slop. A tie (|dx| == |dy|)
        // counts as vertical.
        if (horizontal == null && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
            horizontal = abs(dx) > abs(dy)
        }
        if (horizontal == false) break // вертикальный жест, обрываем
        if (horizontal == true) {
            trackedChange.consume()
            dragX = dx
        }
        if (!trackedChange.pressed) break
    }
    if (horizontal == null) {
        // Тап, а не свайп: показываем контроллер плеера.
        playerView.value?.showController()
    } else if (horizontal == true) {
        val threshold = 48.dp.toPx()
        when {
            // A leftward swipe (negative dragX) gives +1 and a rightward one gives -1. Under 48
            // dp, nothing fires.
            dragX <= -threshold -> onSwipe(1)
            dragX >= threshold -> onSwipe(-1)
        }
    }
}
