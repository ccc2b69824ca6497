/*
 * Returns positive reported top inset, otherwise fallback clamped at zero.
 */
package ru.welverix.studio.logic

fun statusBarClearancePx(reportedTopPx: Int, fallbackPx: Int): Int =
  if (reportedTopPx > 0) reportedTopPx else fallbackPx.coerceAtLeast(0)
