package ru.welverix.studio.ui

/**
 * Wraps setImagePrompt as a plain (String) -> Unit callback.
 */
internal class ImagePromptSetter(private val model: StudioViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        model.setImagePrompt(p1)
    }
}
