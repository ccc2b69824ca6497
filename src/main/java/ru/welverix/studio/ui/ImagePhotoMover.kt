package ru.welverix.studio.ui

/**
 * Forwards both positions to moveImagePhoto in the same order.
 */
internal class ImagePhotoMover(private val model: StudioViewModel) : (Int, Int) -> Unit {
    override fun invoke(p1: Int, p2: Int) {
        model.moveImagePhoto(p1, p2)
    }
}
