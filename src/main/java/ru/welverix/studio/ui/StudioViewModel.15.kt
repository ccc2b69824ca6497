package ru.welverix.studio.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlin.io.extension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.welverix.studio.data.Remote
import ru.welverix.studio.data.remote

class StudioViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state.asStateFlow()

    private suspend fun uploadMedia(uri: Uri, kind: String): Uploaded? {
        val context = getApplication<Application>()
        val mime = context.contentResolver.getType(uri).orEmpty()
        val file: File = try {
            withContext(Dispatchers.IO) {
                prepareUploadFile(kind, context, uri, this@StudioViewModel, mime)
            }
        } catch (e: Exception) {
            _state.update { it.copy(message = e.message ?: "Файл не открылся") }
            return null
        }
        // Size limits apply to audio and video only; images are not capped here.
        val maxBytes = when (kind) {
            "audio" -> 15L * 1024 * 1024
            "video" -> 24L * 1024 * 1024
            else -> 0L
        }
        // A limit of 0 means no cap. Audio allows 15 × 1024 × 1024 = 15,728,640 bytes. An
        // oversized temp file is deleted before returning.
        if (maxBytes > 0 && file.length() > maxBytes) {
            file.delete()
            _state.update { it.copy(message = "Файл слишком большой") }
            return null
        }
        val fieldName = if (kind == "image") "image" else "file"
        val contentType = when {
            // Images take their content type from the prepared file's extension, not the resolver
            // type; an unknown extension is sent as image/jpeg.
            kind == "image" -> when (file.extension.lowercase()) {
                "gif" -> "image/gif"
                "png" -> "image/png"
                "webp" -> "image/webp"
                else -> "image/jpeg"
            }
            // For audio and video the resolver type wins when present; only a blank type falls
            // back by kind.
            mime.isNotBlank() -> mime
            kind == "audio" -> "audio/mpeg"
            else -> "video/mp4"
        }
        val part = MultipartBody.Part.createFormData(
            fieldName,
            file.name,
            file.asRequestBody(contentType.toMediaType())
        )
        return when (val result = remote { api().upload(part) }) {
            is Remote.Ok -> {
                val url = result.value.url?.trim().orEmpty()
                // A reply flagged as success but with a blank URL is still treated as a failure.
                if (!result.value.success || url.isBlank()) {
                    _state.update { it.copy(message = result.value.error ?: "Не удалось загрузить") }
                    null
                } else Uploaded(url, result.value.durationSeconds ?: 0.0, result.value.kind.orEmpty())
            }
            is Remote.Fail -> {
                // The message is only shown when rejectStudio returns false.
                if (!rejectStudio(result, false)) _state.update { it.copy(message = result.message) }
                null
            }
        }
    }

    internal fun clipFileName(kind: String, mime: String): String {
        val ext = when {
            // Substring checks on the MIME type, so "audio/x-wav" gives wav. Anything unmatched
            // falls back by kind.
            mime.contains("quicktime") -> "mov"
            mime.contains("matroska") || mime.contains("mkv") -> "mkv"
            mime.contains("wav") -> "wav"
            mime.contains("aac") -> "aac"
            mime.contains("ogg") -> "ogg"
            kind == "audio" -> "mp3"
            else -> "mp4"
        }
        return "clip-${System.currentTimeMillis()}.$ext"
    }

    private companion object
}
