/*
 * Forwards a photo move from one position to another to the view model.
 */
package ru.welverix.studio.ui

internal class ImagePhotoMover(private val model: StudioViewModel) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        model.moveImagePhoto(from, to)
    }
}
