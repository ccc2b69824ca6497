/*
 * Forwards removal of the photo with the given id to the view model.
 */
package ru.welverix.studio.ui

internal class ImagePhotoRemover(private val model: StudioViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) {
        model.removeImagePhoto(id)
    }
}
