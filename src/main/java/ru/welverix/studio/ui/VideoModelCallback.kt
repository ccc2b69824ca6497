/*
 * Function object forwarding each model string to the view model's setVideoModel.
 */
package ru.welverix.studio.ui

internal class VideoModelCallback(
    private val viewModel: StudioViewModel,
) : (String) -> Unit {
    override fun invoke(model: String) = viewModel.setVideoModel(model)
}
