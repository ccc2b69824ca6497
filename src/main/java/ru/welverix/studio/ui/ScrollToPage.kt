/*
 * Animates pager to page target, suspending until the scroll finishes.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(
    pager: PagerState,
    target: Int,
) {
    pager.animateScrollToPage(page = target)
}
