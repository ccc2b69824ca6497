package ru.welverix.studio.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudioViewModel(application: Application) : AndroidViewModel(application) {
    private val photoIds = AtomicLong()
    private val uploads = AtomicInteger()
    private var uploadBroken: Boolean = false
    internal val _state = MutableStateFlow(StudioUiState())

    /**
     * Inserts a placeholder clip, uploads the media, then fills in the placeholder
     * or drops it when the upload failed or came back as the wrong kind.
     */
    private fun enqueueClip(uri: Uri, kind: String, insert: (ClipRef) -> Unit) {
        // Photos and clips draw ids from one counter, so an id is unique across every slot.
        val id = photoIds.incrementAndGet()
        // The placeholder appears at once and has no url until the upload finishes.
        insert(ClipRef(id, if (kind == "audio") "Аудио" else "Видео"))
        viewModelScope.launch {
            uploads.incrementAndGet()
            _state.update { it.copy(busy = true) }
            try {
                val uploaded = uploadMedia(uri, kind)
                when {
                    uploaded == null -> {
                        uploadBroken = true
                        dropPhoto(id)
                    }
                    // A blank kind from the upload is taken as a match; only a different,
                    // non-blank kind rejects the clip.
                    uploaded.kind.isNotBlank() && uploaded.kind != kind -> {
                        _state.update {
                            it.copy(
                                error = if (kind == "audio") "Нужен аудиофайл" else "Нужен видеофайл",
                            )
                        }
                        dropPhoto(id)
                    }
                    else -> assignClip(id, uploaded.url, uploaded.seconds)
                }
            } finally {
                // Several uploads can run at once, so busy is cleared only when the last one ends.
                // This runs on failure or cancellation too.
                if (uploads.decrementAndGet() == 0) {
                    _state.update {
                        it.copy(busy = false)
                    }
                }
            }
        }
    }

    private fun assignPhoto(id: Long, url: String) {
        // The same id may sit in several slots, so each one is updated.
        _state.update { s ->
            reconcile(
                s.copy(
                imagePhotos = s.imagePhotos.map { if (it.id == id) it.copy(url = url) else it },
                cutoutPhoto = s.cutoutPhoto?.let { if (it.id == id) it.copy(url = url) else it },
                videoPhoto = s.videoPhoto?.let { if (it.id == id) it.copy(url = url) else it },
                videoFirst = s.videoFirst?.let { if (it.id == id) it.copy(url = url) else it },
                videoLast = s.videoLast?.let { if (it.id == id) it.copy(url = url) else it },
                videoRefImages = s.videoRefImages.map { if (it.id == id) it.copy(url = url) else it },
                ),
            )
        }
    }

    private fun assignClip(id: Long, url: String, seconds: Double) {
        _state.update { s ->
            s.copy(
                videoRefVideos =
                    s.videoRefVideos.map { if (it.id == id) it.copy(url = url, seconds = seconds) else it },
                videoRefAudios =
                    s.videoRefAudios.map { if (it.id == id) it.copy(url = url, seconds = seconds) else it },
            )
        }
    }

    /**
     * The id is removed from every photo and clip slot, because clips are dropped through this
     * too.
     */
    private fun dropPhoto(id: Long) {
        _state.update { s ->
            reconcile(s.copy(
                imagePhotos = s.imagePhotos.filterNot { it.id == id },
                cutoutPhoto = s.cutoutPhoto?.takeIf { it.id != id },
                videoPhoto = s.videoPhoto?.takeIf { it.id != id },
                videoFirst = s.videoFirst?.takeIf { it.id != id },
                videoLast = s.videoLast?.takeIf { it.id != id && s.videoFirst?.id != id },
                videoRefImages = s.videoRefImages.filterNot { it.id == id },
                videoRefVideos = s.videoRefVideos.filterNot { it.id == id },
                videoRefAudios = s.videoRefAudios.filterNot { it.id == id },
            ))
        }
    }

}
