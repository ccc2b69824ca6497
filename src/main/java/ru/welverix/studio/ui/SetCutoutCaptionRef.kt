/*
 * Adapts the view model's setCutoutCaption into a String callback for caption edits.
 */
package ru.welverix.studio.ui

internal class SetCutoutCaptionRef(
    private val viewModel: StudioViewModel,
) : Function1<String, Unit> {
    override fun invoke(caption: String) {
        viewModel.setCutoutCaption(caption)
    }
}
