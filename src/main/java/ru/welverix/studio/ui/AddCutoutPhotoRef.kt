/*
 * Wraps the view model's addCutoutPhoto as a Uri callback for UI code.
 */
package ru.welverix.studio.ui

import android.net.Uri

internal class AddCutoutPhotoRef(
    private val viewModel: StudioViewModel,
) : Function1<Uri, Unit> {
    override fun invoke(uri: Uri) {
        viewModel.addCutoutPhoto(uri)
    }
}
