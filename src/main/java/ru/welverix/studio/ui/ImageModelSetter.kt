/*
 * Forwards a selected model id to the view model as a callback.
 */
package ru.welverix.studio.ui

internal class ImageModelSetter(private val model: StudioViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        model.setImageModel(id)
    }
}
