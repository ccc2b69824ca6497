/*
 * Exposes the view model's automatic-site switch as a parameterless function value.
 */
package ru.welverix.studio.ui

internal class DevicePageUseAutomaticSite(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() = viewModel.useAutomaticSite()
}
