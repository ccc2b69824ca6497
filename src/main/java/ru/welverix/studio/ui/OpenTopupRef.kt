/*
 * Adapts the view model's openTopup into a no-argument callback.
 */
package ru.welverix.studio.ui

internal class OpenTopupRef(
    private val viewModel: StudioViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openTopup()
    }
}
