/*
 * Stateless singleton that maps a duration string to its label through durationLabel.
 */
package ru.welverix.studio.ui

internal object VideoDurationLabel : (String) -> String {
    override fun invoke(duration: String): String = durationLabel(duration)
}
