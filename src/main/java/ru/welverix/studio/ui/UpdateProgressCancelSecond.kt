package ru.welverix.studio.ui

/**
 * Runs the same call as UpdateProgressCancelFirst: cancelUpdateDownload.
 */
internal class UpdateProgressCancelSecond(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelUpdateDownload()
}
