/*
 * Saves one downloaded file to the gallery with the application context, and turns any thrown
 * exception into a failed Result instead of letting it propagate.
 */
package ru.welverix.studio.ui

import android.app.Application

import ru.welverix.studio.media.DownloadedFile
import ru.welverix.studio.media.saveToGallery

internal class SaveToGalleryCall(private val model: StudioViewModel, private val file: DownloadedFile) {

    fun call(): Result<String> {
        return runCatching { saveToGallery(model.getApplication<Application>(), file) }
    }
}
