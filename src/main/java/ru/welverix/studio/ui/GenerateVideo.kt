/*
 * Function object that asks the view model to generate a video when invoked.
 */
package ru.welverix.studio.ui

internal class GenerateVideo(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.generateVideo()
    }
}
