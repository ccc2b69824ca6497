/*
 * Wraps the view model's host setter as a one-argument String function value.
 */
package ru.welverix.studio.ui

internal class DevicePageSetHost(private val viewModel: StudioViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setHost(value)
}
