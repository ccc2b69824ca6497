/*
 * Adapts the view model's generateCutout into a no-argument callback.
 */
package ru.welverix.studio.ui

internal class GenerateCutoutRef(
    private val viewModel: StudioViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.generateCutout()
    }
}
