package ru.welverix.studio.ui

/**
 * Wraps generateImage as a no-argument callback for the UI.
 */
private class ImageGenerator(private val model: StudioViewModel) : () -> Unit {
    override fun invoke() {
        model.generateImage()
    }
}
