/*
 * Downloads an update APK into the app's external downloads folder, or a cache "updates" folder,
 * and returns its absolute path. The body is streamed to the file chunk by chunk. The first chunk
 * must pass looksLikeApk. After each chunk, byte progress is pushed into _state on the main
 * dispatcher. A failed status, missing body, failed check or empty result throws via error.
 */
package ru.welverix.studio.ui

import android.app.Application
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.welverix.studio.data.AppUpdateInfo

// Скачивание APK обновления в папку загрузок приложения (или в кэш, если она недоступна).
internal suspend fun StudioViewModel.downloadApk(app: Application, fileName: String, update: AppUpdateInfo): String {
    val directory = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(app.cacheDir, "updates")
    directory.mkdirs()
    val file = File(directory, fileName)
    if (file.exists()) file.delete()
    val request = Request.Builder()
        .url(update.downloadUrl)
        .header("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
        .header("User-Agent", "WelverixStudio/${packageVersion()} Android")
        .build()
    http.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) error("Не скачалось")
        val body = response.body ?: error("Не скачалось")
        val contentType = body.contentType()?.toString().orEmpty()
        // The server's length is used when positive; otherwise the size from update info, clamped
        // to 0. For example, contentLength -1 and fileSizeBytes 5000000 give total 5000000.
        val total = body.contentLength().takeIf { it > 0 } ?: update.fileSizeBytes.coerceAtLeast(0)
        var downloaded = 0L
        var checkedApk = false
        body.byteStream().use { input ->
            FileOutputStream(file).use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Проверяем сигнатуру только по первому прочитанному блоку
                    if (!checkedApk) {
                        checkedApk = true
                        if (!looksLikeApk(buffer, count, contentType)) error("Не скачалось")
                    }
                    output.write(buffer, 0, count)
                    downloaded += count
                    // Copying into a val gives the main-thread lambda this chunk's fixed count.
                    val progress = downloaded
                    withContext(Dispatchers.Main) {
                        _state.update {
                            it.copy(updateDownload = it.updateDownload.copy(phase = UpdatePhase.Downloading, bytes = progress, total = total, fileName = fileName))
                        }
                    }
                }
            }
        }
        // An empty body never sets checkedApk, so a zero-byte response fails here.
        if (!checkedApk || file.length() <= 0L) error("Не скачалось")
    }
    return file.absolutePath
}
