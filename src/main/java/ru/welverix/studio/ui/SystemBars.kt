/*
 * Works out top padding that keeps content clear of the status bar and display cutout. The padding
 * is found in pixels and then turned into dp. The window inset is read first, and the platform
 * dimension is looked up only when that inset is zero. Both values go to statusBarClearancePx.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity

import ru.welverix.studio.logic.statusBarClearancePx

/**
 * Pads the top by the status bar / display cutout inset. When that inset is zero, falls back to
 * the platform's status_bar_height dimension.
 */
@Composable
fun Modifier.safeStatusBarPadding(): Modifier {
    val density = LocalDensity.current
    val statusTop =
        WindowInsets.statusBars.union(WindowInsets.displayCutout).getTop(density)
    val fallbackTop = if (statusTop > 0) 0 else statusBarFallbackPx()
    return padding(top = with(density) { statusBarClearancePx(statusTop, fallbackTop).toDp() })
}

@Composable
private fun statusBarFallbackPx(): Int {
    val resources = LocalContext.current.resources
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    // getIdentifier returns 0 when no such resource exists, and getDimensionPixelSize would throw
    // on that id, so this returns no fallback instead.
    if (id == 0) return 0
    return resources.getDimensionPixelSize(id)
}
