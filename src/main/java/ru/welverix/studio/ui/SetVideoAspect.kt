/*
 * One-argument callback passing the chosen aspect string straight to the view model.
 */
package ru.welverix.studio.ui

internal class SetVideoAspect(private val viewModel: StudioViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setVideoAspect(value)
    }
}
