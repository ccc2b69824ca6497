/*
 * One-argument callback passing the chosen resolution string straight to the view model.
 */
package ru.welverix.studio.ui

internal class SetVideoResolution(private val viewModel: StudioViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setVideoResolution(value)
    }
}
