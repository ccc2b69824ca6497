/*
 * Forwards a chosen version id to the view model as a callback.
 */
package ru.welverix.studio.ui

internal class ImageVersionSetter(private val model: StudioViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        model.setImageVersion(id)
    }
}
