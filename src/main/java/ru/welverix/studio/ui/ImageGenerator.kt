/*
 * Exposes the view model's image generation call as a no-argument callback.
 */
package ru.welverix.studio.ui

internal class ImageGenerator(private val model: StudioViewModel) : () -> Unit {
    override fun invoke() {
        model.generateImage()
    }
}
