/*
 * Wraps the view model's update-prompt dismissal as a parameterless function value.
 */
package ru.welverix.studio.ui

internal class UpdatePromptDismiss(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissUpdatePrompt()
}
