package ru.welverix.studio.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One nav entry's static config — tab id, label, and the idle and active icons. */
internal data class NavSpec(
    val tab: StudioTab,
    val label: String,
    val idle: ImageVector,
    val active: ImageVector,
)
