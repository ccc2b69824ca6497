/*
 * Function object that calls the view model's openSettings on each invocation.
 */
package ru.welverix.studio.ui

internal class StudioRootOpenSettings(
    private val viewModel: StudioViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openSettings()
}
