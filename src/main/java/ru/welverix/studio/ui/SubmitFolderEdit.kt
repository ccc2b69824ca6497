/*
 * Exposes StudioViewModel.submitFolderEdit as a reusable no-argument callback object.
 */
package ru.welverix.studio.ui

private class SubmitFolderEdit(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() = viewModel.submitFolderEdit()
}
