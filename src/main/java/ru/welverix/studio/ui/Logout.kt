/*
 * Function object that forwards a no-argument call to the view model's logout.
 */
package ru.welverix.studio.ui

internal class Logout(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
