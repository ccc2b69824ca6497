/*
 * Runs downloadExact on the view model's HTTP client for one URL and turns any thrown exception
 * into a failed Result.
 */
package ru.welverix.studio.ui

import ru.welverix.studio.media.DownloadedFile
import ru.welverix.studio.media.downloadExact

internal class DownloadExactCall(private val model: StudioViewModel, private val url: String) {

    fun call(): Result<DownloadedFile> {
        return runCatching { downloadExact(model.http.client, url) }
    }
}
