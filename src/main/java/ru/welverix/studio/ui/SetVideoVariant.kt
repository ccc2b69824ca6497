/*
 * One-argument callback passing the chosen variant string straight to the view model.
 */
package ru.welverix.studio.ui

internal class SetVideoVariant(private val viewModel: StudioViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setVideoVariant(value)
    }
}
