package ru.welverix.studio.ui

/**
 * No-argument handler bound to one view model's logout.
 */
private class SettingsHubLogout(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() = viewModel.logout()
}
