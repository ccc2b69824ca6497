/*
 * Function object passing each StudioTab to the view model's selectTab.
 */
package ru.welverix.studio.ui

internal class StudioRootSelectTab(
    private val viewModel: StudioViewModel,
) : (StudioTab) -> Unit {
    override fun invoke(tab: StudioTab) {
        viewModel.selectTab(tab)
    }
}
