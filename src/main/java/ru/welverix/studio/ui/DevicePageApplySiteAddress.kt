/*
 * Adapts the view model's site-address apply action into a no-argument function value.
 */
package ru.welverix.studio.ui

internal class DevicePageApplySiteAddress(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() = viewModel.applySiteAddress()
}
