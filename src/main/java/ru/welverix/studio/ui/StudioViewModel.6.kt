package ru.welverix.studio.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(StudioUiState())

    fun removeSeedanceRefAudio(id: Long) = _state.update {
        it.copy(videoRefAudios = it.videoRefAudios.filterNot { a -> a.id == id })
    }

    /** sound=true ⇒ the generate-sound flag. */
    fun setVideoSound(enabled: Boolean) = _state.update { it.copy(videoAudio = enabled) }

    /** Enable search only when no frames or references are attached. */
    fun setVideoSearch(enabled: Boolean) = _state.update { st ->
        val hasRefs = st.videoFirst != null || st.videoLast != null || st.videoRefImages.isNotEmpty() || st.videoRefVideos.isNotEmpty() || st.videoRefAudios.isNotEmpty()
        // Search is never enabled while any frame or reference is attached. Attaching one also
        // turns it off.
        st.copy(videoSearch = enabled && !hasRefs)
    }

    private fun addSeedanceFrame(uri: Uri, last: Boolean) {
        // The block check uses the state at pick time. The upload callback does not recheck it.
        val blocked = seedanceBlocked(_state.value, if (last) "last" else "frame")
        if (blocked != null) {
            _state.update { it.copy(videoAttachError = blocked) }
            return
        }
        enqueuePhoto(uri) { id, preview ->
            _state.update { st ->
                if (last) st.copy(videoLast = PhotoRef(id, preview, null), videoSearch = false, videoAttachError = null)
                else st.copy(videoFirst = PhotoRef(id, preview, null), videoSearch = false, videoAttachError = null)
            }
        }
    }

    private fun addSeedanceClips(uris: List<Uri>, audio: Boolean) {
        val current = _state.value
        val blocked = seedanceBlocked(current, "ref")
        if (blocked != null) {
            _state.update { it.copy(videoAttachError = blocked) }
            return
        }
        // When the selected model advertises its reference video/audio count, that is
        // the budget; otherwise fall back to 3. Only as many picks as remain are accepted.
        val model = selectedVideoModel(current)
        val advertised = if (audio) model?.referenceAudios else model?.referenceVideos
        // A missing or non-positive advertised count means 3. With 2 audios already attached,
        // remaining = 3 - 2 = 1.
        val budget = if (advertised != null && advertised > 0) advertised else 3
        val remaining = budget -
            (if (audio) current.videoRefAudios else current.videoRefVideos).size
        if (remaining <= 0) {
            _state.update { it.copy(videoAttachError = "Слишком много файлов") }
            return
        }
        val kindLabel = if (audio) "audio" else "video"
        // Only the first `remaining` picks are uploaded. The rest are discarded and reported
        // below.
        for (uri in uris.take(remaining)) {
            enqueueClip(uri, kindLabel) { ref ->
                _state.update { st ->
                    val currentList = if (audio) st.videoRefAudios else st.videoRefVideos
                    val curModel = selectedVideoModel(st)
                    // The model is re-read when the upload finishes, since it may have changed
                    // meanwhile. A finished clip that would exceed the current cap is dropped
                    // without an error.
                    val cap = (if (audio) curModel?.referenceAudios else curModel?.referenceVideos)?.takeIf { it > 0 } ?: budget
                    // Keeps the state unchanged when at capacity.
                    if (currentList.size >= cap) st
                    else if (audio) st.copy(videoRefAudios = st.videoRefAudios + ref, videoSearch = false, videoAttachError = null)
                    else st.copy(videoRefVideos = st.videoRefVideos + ref, videoSearch = false, videoAttachError = null)
                }
            }
        }
        if (uris.size > remaining) _state.update { it.copy(videoAttachError = "Слишком много файлов") }
    }

    // True while any picked frame or reference is still uploading (no remote URL yet).
    private fun seedancePending(st: StudioUiState): Boolean =
        (st.videoFirst?.let { it.url.isNullOrBlank() } == true) ||
            (st.videoLast?.let { it.url.isNullOrBlank() } == true) ||
            st.videoRefImages.any { it.url.isNullOrBlank() } ||
            st.videoRefVideos.any { it.url.isNullOrBlank() } ||
            st.videoRefAudios.any { it.url.isNullOrBlank() }

    // Exclusivity rule plus model capability gate, for a specific prospective pick.
    // Frames and references can't be combined, and the model must support Seedance.
    // Returns an inline message when blocked, else null. `kind`: "frame"|"last"|"ref".
    private fun seedanceBlocked(st: StudioUiState, kind: String): String? {
        // Having no selected model is treated the same as a model without Seedance support.
        val model = selectedVideoModel(st) ?: return "Модель не поддерживает это"
        if (!model.seedance) return "Модель не поддерживает это"
        val hasFrames = st.videoFirst != null || st.videoLast != null
        val hasRefs = st.videoRefImages.isNotEmpty() || st.videoRefVideos.isNotEmpty() || st.videoRefAudios.isNotEmpty()
        // A last frame needs a first frame. This is checked before exclusivity, so it is the
        // message shown when both apply.
        if (kind == "last" && st.videoFirst == null) return "Для последнего кадра нужен первый"
        if ((kind == "frame" || kind == "last") && hasRefs) return "Кадры и референсы вместе не используются"
        if (kind == "ref" && hasFrames) return "Кадры и референсы вместе не используются"
        return null
    }

}
