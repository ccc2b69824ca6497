package ru.welverix.studio.ui

/**
 * Runs the same call as UpdateProgressCancelSecond: cancelUpdateDownload.
 */
internal class UpdateProgressCancelFirst(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelUpdateDownload()
}
