/*
 * Function object that forwards each Uri to the view model's addVideoPhoto.
 */
package ru.welverix.studio.ui

import android.net.Uri

internal class AddVideoPhotoCallback(
    private val viewModel: StudioViewModel,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) = viewModel.addVideoPhoto(uri)
}
