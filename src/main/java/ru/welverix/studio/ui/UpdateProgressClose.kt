package ru.welverix.studio.ui

/**
 * Runs the same call as UpdateProgressCancel: cancelUpdateDownload.
 */
internal class UpdateProgressClose(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelUpdateDownload()
}
