/*
 * Stepper callback that sets the duration through the same setVideoDuration path as
 * SetVideoDuration.
 */
package ru.welverix.studio.ui

internal class SetVideoDurationFromStepper(private val viewModel: StudioViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setVideoDuration(value)
    }
}
