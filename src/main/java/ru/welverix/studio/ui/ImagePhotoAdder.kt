/*
 * Passes a photo Uri to the view model's addImagePhoto as a callback.
 */
package ru.welverix.studio.ui

import android.net.Uri

internal class ImagePhotoAdder(private val model: StudioViewModel) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        model.addImagePhoto(uri)
    }
}
