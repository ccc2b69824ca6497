/*
 * Turns a picked Uri into a local File for upload. Images go through prepareUpload, and any other
 * kind is copied under a name that the view model builds.
 */
package ru.welverix.studio.ui

import android.app.Application
import android.content.Context
import android.net.Uri

import java.io.File

import ru.welverix.studio.media.copyUpload
import ru.welverix.studio.media.prepareUpload

internal class UploadFileCall(
    private val kind: String,
    private val app: Application,
    private val uri: Uri,
    private val model: StudioViewModel,
    private val mimeHint: String,
) {

    fun call(): File {
        val context: Context = app
        // The match is exact and case-sensitive, so any other string takes the copy path.
        if (kind == "image") {
            return prepareUpload(context, uri)
        }
        return copyUpload(context, uri, model.clipFileName(kind, mimeHint))
    }
}
