package ru.welverix.studio.ui

/**
 * Wraps setImageVersion as a plain (String) -> Unit callback.
 */
internal class ImageVersionSetter(private val model: StudioViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        model.setImageVersion(p1)
    }
}
