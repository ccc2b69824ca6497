/*
 * One-argument callback passing the chosen duration string straight to the view model.
 */
package ru.welverix.studio.ui

internal class SetVideoDuration(private val viewModel: StudioViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setVideoDuration(value)
    }
}
