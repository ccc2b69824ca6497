/*
 * Forwards each name string it receives to StudioViewModel.setFolderName as a callback.
 */
package ru.welverix.studio.ui

private class SetFolderName(private val viewModel: StudioViewModel) : (String) -> Unit {
    override fun invoke(name: String) = viewModel.setFolderName(name)
}
