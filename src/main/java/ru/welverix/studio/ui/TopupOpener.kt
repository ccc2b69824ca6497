/*
 * Wraps the view model's top-up opening call as a no-argument callback.
 */
package ru.welverix.studio.ui

internal class TopupOpener(private val model: StudioViewModel) : () -> Unit {
    override fun invoke() {
        model.openTopup()
    }
}
