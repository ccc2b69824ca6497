/*
 * Adapts the view model's logout action into a no-argument function value.
 */
package ru.welverix.studio.ui

internal class SettingsHubLogout(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() = viewModel.logout()
}
