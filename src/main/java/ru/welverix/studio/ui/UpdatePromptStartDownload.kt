/*
 * Wraps the view model's update-download start as a parameterless function value.
 */
package ru.welverix.studio.ui

internal class UpdatePromptStartDownload(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() = viewModel.startUpdateDownload()
}
