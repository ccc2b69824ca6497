/*
 * Function object forwarding each family string to the view model's setVideoFamily.
 */
package ru.welverix.studio.ui

internal class VideoFamilyCallback(
    private val viewModel: StudioViewModel,
) : (String) -> Unit {
    override fun invoke(family: String) = viewModel.setVideoFamily(family)
}
