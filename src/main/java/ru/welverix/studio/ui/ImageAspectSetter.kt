/*
 * Wraps the view model's aspect setter as a (String) -> Unit callback.
 */
package ru.welverix.studio.ui

internal class ImageAspectSetter(private val model: StudioViewModel) : (String) -> Unit {
    override fun invoke(aspect: String) {
        model.setImageAspect(aspect)
    }
}
