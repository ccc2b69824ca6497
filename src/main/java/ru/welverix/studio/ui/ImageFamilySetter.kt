package ru.welverix.studio.ui

/**
 * Wraps setImageFamily as a plain (String) -> Unit callback.
 */
internal class ImageFamilySetter(private val model: StudioViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        model.setImageFamily(p1)
    }
}
