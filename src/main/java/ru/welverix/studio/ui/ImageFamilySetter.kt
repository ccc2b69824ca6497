/*
 * Forwards a chosen family id to the view model as a callback.
 */
package ru.welverix.studio.ui

internal class ImageFamilySetter(private val model: StudioViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        model.setImageFamily(id)
    }
}
