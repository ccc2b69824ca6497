/*
 * Wraps StudioViewModel.cancelFolderEdit as a reusable no-argument callback object.
 */
package ru.welverix.studio.ui

private class CancelFolderEdit(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelFolderEdit()
}
