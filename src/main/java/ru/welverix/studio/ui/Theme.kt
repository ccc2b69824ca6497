/*
 * Defines a fixed dark palette and wraps content in a MaterialTheme that uses it, so composables
 * inside read these colors through MaterialTheme.colorScheme.
 */
package ru.welverix.studio.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val StudioBg = Color(0xFF070A16)
val StudioSurface = Color(0xFF12182C)
val StudioText = Color(0xFFF4F7FF)
val StudioMuted = Color(0xFF8E9BB5)
val StudioAccent = Color(0xFF3EC4FF)
val StudioAccent2 = Color(0xFF3DDC8A)
val StudioDanger = Color(0xFFFF5C7A)
val StudioChip = Color(0xFF1A2744)
/**
 * This is an alias and not a separate color, so changing StudioAccent2 also changes StudioGreen.
 */
val StudioGreen = StudioAccent2
val StudioCyan = Color(0xFF5AD8FF)
val StudioPink = Color(0xFFD16CFF)

/**
 * Roles not listed here keep darkColorScheme's defaults. Text on the background and text on
 * surfaces share StudioText.
 */
private val StudioColors: ColorScheme = darkColorScheme(
    primary = StudioAccent,
    onPrimary = Color.White,
    secondary = StudioAccent2,
    background = StudioBg,
    onBackground = StudioText,
    surface = StudioSurface,
    onSurface = StudioText,
    surfaceVariant = StudioChip,
    onSurfaceVariant = StudioMuted,
    error = StudioDanger,
    onError = Color.White,
)

@Composable
fun StudioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = StudioColors, content = content)
}
