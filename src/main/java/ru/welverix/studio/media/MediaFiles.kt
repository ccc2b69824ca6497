package ru.welverix.studio.media

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the original file behind [url] with the app's client, so the session cookies go
 * along. Blocking; throws with a user-facing message on failure.
 */
fun downloadExact(client: OkHttpClient, url: String): DownloadedFile {
    val request = Request.Builder().url(url).build()
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) error("Не удалось скачать")
        val body = response.body ?: error("Не удалось скачать")
        val bytes = body.bytes()
        if (bytes.isEmpty()) error("Не удалось скачать")
        val segment = url.toHttpUrlOrNull()?.pathSegments?.lastOrNull().orEmpty()
        // Only a plain name is kept: it becomes a gallery entry and a shared file name.
        val plain = segment.filter { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' }.take(80)
        val mime = body.contentType()?.let { "${it.type}/${it.subtype}" }
            ?.takeIf { it != "application/octet-stream" }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(plain.substringAfterLast('.', "").lowercase())
            ?: "image/jpeg"
        val name = plain.ifBlank { "studio-${System.currentTimeMillis()}" }
        return DownloadedFile(bytes, mime, if (name.contains('.')) name else "$name.${extensionFor(mime)}")
    }
}

/**
 * Adds the file to the shared gallery (Pictures, or Movies for a video, in a folder named after
 * the app) and returns the notice to show.
 */
fun saveToGallery(context: Context, file: DownloadedFile): String {
    val video = file.mimeType.startsWith("video/")
    val collection = if (video) {
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    } else {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, file.fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, file.mimeType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val folder = context.applicationInfo.loadLabel(context.packageManager).toString()
            val root = if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$root/$folder")
            // Hidden from other apps until the bytes are written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(collection, values) ?: error("Не удалось сохранить")
    try {
        val output = resolver.openOutputStream(uri) ?: error("Не удалось сохранить")
        output.use { it.write(file.bytes) }
    } catch (e: Exception) {
        // A half-written entry would show as a broken picture.
        resolver.delete(uri, null, null)
        throw e
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
    }
    return "Сохранено в галерею"
}

/**
 * Opens the system share sheet for the file. It is written under the cache's shared/ folder,
 * which the app's FileProvider serves.
 */
fun shareFile(context: Context, file: DownloadedFile) {
    val dir = File(context.cacheDir, "shared").apply { mkdirs() }
    val local = File(dir, file.fileName)
    local.writeBytes(file.bytes)
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", local)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = file.mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Started from the Application context, so the chooser needs a task of its own.
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Copies a picked photo into the cache for upload. The extension follows the photo's type
 * (png, webp, gif, otherwise jpg), since the upload takes its content type from it.
 */
fun prepareUpload(context: Context, uri: Uri): File {
    val mime = context.contentResolver.getType(uri).orEmpty().lowercase()
    val path = uri.lastPathSegment.orEmpty().lowercase()
    val ext = listOf("png", "webp", "gif").firstOrNull { it in mime || path.endsWith(".$it") } ?: "jpg"
    return copyUpload(context, uri, "photo-${System.nanoTime()}.$ext")
}

/** Copies a picked file into the cache's uploads/ folder under [name]. */
fun copyUpload(context: Context, uri: Uri, name: String): File {
    val dir = File(context.cacheDir, "uploads").apply { mkdirs() }
    val target = File(dir, name)
    val input = context.contentResolver.openInputStream(uri) ?: error("Файл не открылся")
    input.use { source -> target.outputStream().use { source.copyTo(it) } }
    return target
}

private fun extensionFor(mime: String): String =
    MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
        ?: if (mime.startsWith("video/")) "mp4" else "jpg"
