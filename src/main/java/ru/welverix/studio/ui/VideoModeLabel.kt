/*
 * Stateless singleton that maps a mode string to its label through modeLabel.
 */
package ru.welverix.studio.ui

internal object VideoModeLabel : (String) -> String {
    override fun invoke(mode: String): String = modeLabel(mode)
}
