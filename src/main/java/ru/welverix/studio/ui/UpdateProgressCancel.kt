package ru.welverix.studio.ui

/**
 * Runs the same call as UpdateProgressClose: cancelUpdateDownload.
 */
internal class UpdateProgressCancel(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelUpdateDownload()
}
