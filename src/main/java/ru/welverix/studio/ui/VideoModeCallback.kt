/*
 * Function object forwarding each mode string to the view model's setVideoMode.
 */
package ru.welverix.studio.ui

internal class VideoModeCallback(
    private val viewModel: StudioViewModel,
) : (String) -> Unit {
    override fun invoke(mode: String) = viewModel.setVideoMode(mode)
}
