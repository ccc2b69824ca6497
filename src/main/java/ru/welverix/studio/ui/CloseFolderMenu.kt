package ru.welverix.studio.ui

/** Колбэки диалога «Папки», делегирующие в [StudioViewModel]. */
private class CloseFolderMenu(private val viewModel: StudioViewModel) : () -> Unit {
    /**
     * It holds nothing but the view model, and each call closes the folder menu.
     */
    override fun invoke() = viewModel.closeFolderMenu()
}
