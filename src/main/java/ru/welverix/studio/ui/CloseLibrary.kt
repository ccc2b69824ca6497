package ru.welverix.studio.ui

/** Колбэк закрытия экрана «Библиотека результатов». */
private class CloseLibrary(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() {
        // Delegates closing of the results library screen to the view model.
        viewModel.closeLibrary()
    }
}
