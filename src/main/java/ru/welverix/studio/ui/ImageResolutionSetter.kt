/*
 * Forwards a chosen resolution string to the view model as a callback.
 */
package ru.welverix.studio.ui

internal class ImageResolutionSetter(private val model: StudioViewModel) : (String) -> Unit {
    override fun invoke(resolution: String) {
        model.setImageResolution(resolution)
    }
}
