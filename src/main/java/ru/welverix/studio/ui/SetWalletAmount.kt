/*
 * One-argument callback passing the entered wallet amount string straight to the view model.
 */
package ru.welverix.studio.ui

internal class SetWalletAmount(private val viewModel: StudioViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setWalletAmount(value)
    }
}
