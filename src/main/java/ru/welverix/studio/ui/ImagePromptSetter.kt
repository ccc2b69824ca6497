/*
 * Forwards edited prompt text to the view model as a callback.
 */
package ru.welverix.studio.ui

internal class ImagePromptSetter(private val model: StudioViewModel) : (String) -> Unit {
    override fun invoke(prompt: String) {
        model.setImagePrompt(prompt)
    }
}
