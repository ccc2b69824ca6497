/*
 * Function object forwarding each prompt string to the view model's setVideoPrompt.
 */
package ru.welverix.studio.ui

internal class VideoPromptCallback(
    private val viewModel: StudioViewModel,
) : (String) -> Unit {
    override fun invoke(prompt: String) = viewModel.setVideoPrompt(prompt)
}
