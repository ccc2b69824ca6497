package ru.welverix.studio.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.welverix.studio.data.Remote
import ru.welverix.studio.data.remote

class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state.asStateFlow()

    fun loadMoreHistory() {
        val st = _state.value
        // Only one page load runs at a time, and none once the end was reached or while logged
        // out.
        if (!st.loggedIn || st.historyLoadingMore || st.historyEnd) return
        viewModelScope.launch {
            _state.update { it.copy(historyLoadingMore = true) }
            // Jobs with a null or blank id are left out of the offset, so only id-bearing jobs
            // move the paging position.
            val offset = _state.value.jobs.count { !it.id.isNullOrBlank() }
            when (val result = remote { Repo.loadMoreHistory(offset) }) {
                is Remote.Ok -> {
                    val response = result.value
                    val page = response.jobs ?: emptyList()
                    val existingIds = _state.value.jobs.mapNotNull { it.id }.toSet()
                    // Jobs without an id or already in the list are dropped, so an overlapping
                    // page adds no duplicates.
                    val newJobs = page.filter { job ->
                        val id = job.id
                        !id.isNullOrBlank() && id !in existingIds
                    }
                    _state.update {
                        it.copy(
                            historyLoadingMore = false,
                            jobs = if (newJobs.isEmpty()) it.jobs else sortJobs(it.jobs + newJobs),
                            // A short or unproductive page means there is nothing more to load.
                            historyEnd = !response.success || page.size < 50 || newJobs.isEmpty(),
                        )
                    }
                }
                is Remote.Fail -> _state.update { it.copy(historyLoadingMore = false) }
            }
        }
    }

    fun removeImagePhoto(id: Long) {
        _state.update {
            reconcile(it.copy(imagePhotos = it.imagePhotos.filterNot { photo -> photo.id == id }))
        }
        // Reads the state after the update, so the stored image list already lacks the removed
        // photo.
        rememberImage(_state.value)
    }

    fun addCutoutPhoto(uri: Uri) = enqueuePhoto(uri) { id, preview -> _state.update { it.copy(cutoutPhoto = PhotoRef(id, preview, null)) } }
    fun removeCutoutPhoto() = _state.update { it.copy(cutoutPhoto = null) }

    fun addVideoPhoto(uri: Uri) = enqueuePhoto(uri) { id, preview ->
        _state.update { reconcile(it.copy(videoPhoto = PhotoRef(id, preview, null))) }
    }

    fun removeVideoPhoto() {
        _state.update {
            reconcile(it.copy(videoPhoto = null))
        }
        rememberVideo(_state.value)
    }

    fun addSeedanceFirst(uri: Uri) = addSeedanceFrame(uri, last = false)
    fun addSeedanceLast(uri: Uri) = addSeedanceFrame(uri, last = true)

    // Dropping the first frame also drops the last one.
    fun removeSeedanceFirst() = _state.update {
        reconcile(it.copy(videoPrimaryFrame = null, videoTailFrame = null, seedanceConflict = false))
    }

    fun removeSeedanceLast() = _state.update {
        it.copy(videoTailFrame = null)
    }

    fun addSeedanceRefImages(uris: List<Uri>) {
        val current = _state.value
        // While blocked, nothing is queued and only the warning is set.
        seedanceBlocked(current, "ref")?.let { warning ->
            _state.update { it.copy(videoWarning = warning) }
            return
        }
        // Without a selected model or its limit, 9 is used, and never less than 1. With a limit of
        // 9, 7 images present and 5 picked, room is 2, so 2 are queued and the warning is shown.
        val limit = ((selectedVideoModel(current)?.referenceImages) ?: 9).coerceAtLeast(1)
        val room = limit - current.videoRefImages.size
        if (room <= 0) {
            _state.update { it.copy(videoWarning = "Слишком много файлов") }
            return
        }
        uris.take(room).forEach { uri ->
            enqueuePhoto(uri) { id, preview ->
                _state.update { st ->
                    // The model may have changed while uploading, so the limit is checked again.
                    val max = ((selectedVideoModel(st)?.referenceImages) ?: limit).coerceAtLeast(1)
                    // A finished upload that no longer fits is discarded without a warning.
                    if (st.videoRefImages.size < max) {
                        st.copy(
                            videoRefImages = st.videoRefImages + PhotoRef(id, preview, null),
                            seedanceConflict = false,
                            videoWarning = null,
                        )
                    } else st
                }
            }
        }
        // Each upload that is added later clears this warning.
        if (uris.size > room) _state.update { it.copy(videoWarning = "Слишком много файлов") }
    }

    fun addSeedanceRefVideos(uris: List<Uri>) = addSeedanceClips(uris, audio = false)
    fun addSeedanceRefAudios(uris: List<Uri>) = addSeedanceClips(uris, audio = true)

    fun removeSeedanceRefImage(id: Long) = _state.update {
        it.copy(videoRefImages = it.videoRefImages.filterNot { item -> item.id == id })
    }

    fun removeSeedanceRefVideo(id: Long) = _state.update {
        it.copy(videoRefVideos = it.videoRefVideos.filterNot { item -> item.id == id })
    }

}
