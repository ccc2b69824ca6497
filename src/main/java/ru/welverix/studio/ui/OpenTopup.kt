/*
 * Function object that forwards a no-argument call to the view model's openTopup.
 */
package ru.welverix.studio.ui

internal class OpenTopup(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openTopup()
    }
}
