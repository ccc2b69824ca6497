/*
 * Adapts the view model's closeViewer into a no-argument callback.
 */
package ru.welverix.studio.ui

internal class CloseViewerRef(
    private val viewModel: StudioViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeViewer()
    }
}
