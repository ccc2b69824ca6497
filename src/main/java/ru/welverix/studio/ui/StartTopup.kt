/*
 * Function object that forwards a no-argument call to the view model's startTopup.
 */
package ru.welverix.studio.ui

internal class StartTopup(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startTopup()
    }
}
