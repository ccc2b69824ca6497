package ru.welverix.studio.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.welverix.studio.logic.imageMenu
import ru.welverix.studio.logic.maxInputImages
import ru.welverix.studio.logic.videoMenu
import ru.welverix.studio.notify.JobAlerts

class StudioViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs: SharedPreferences = app.getSharedPreferences("studio", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state

    fun setNotifyReady(enabled: Boolean) {
        JobAlerts.setEnabled(prefs, enabled)
        _state.update { it.copy(notifyReady = enabled) }
        // The watch is stopped only on disable; enabling does not start it here.
        if (!enabled) JobAlerts.stopWatch(getApplication<Application>())
    }

    fun requestNotifyPermission() {
        _state.update { it.copy(requestNotifyPermission = true) }
    }

    fun finishNotifyPrompt(granted: Boolean) {
        JobAlerts.markPrompted(prefs, granted)
        _state.update {
            // notifyReady is read back from prefs rather than taken from `granted`.
            it.copy(notifyReady = JobAlerts.enabled(prefs), requestNotifyPermission = false)
        }
    }

    fun openJob(id: String) {
        val jobId = id.trim()
        // Blank or whitespace-only ids are ignored.
        if (jobId.isEmpty()) return
        val st = _state.value
        // Jobs open right away only once signed in and past startup; otherwise the id is stored
        // under "open_job".
        if (st.loggedIn && !st.booting) {
            _state.update {
                it.copy(
                    tab = StudioTab.History,
                    openJobId = jobId,
                    viewerPage = 0,
                    viewerToken = it.viewerToken + 1,
                    viewerZoomed = false,
                    viewerSelection = emptySet(),
                )
            }
            return
        }
        // Not signed in yet (or still starting up): keep the job to open later.
        prefs.edit().putString("open_job", jobId).apply()
    }

    fun setImageFamily(id: String) {
        _state.update { st ->
            val catalog = st.catalog ?: return@update st
            // The current version is kept only if the new family offers it.
            val keepVersion = imageMenu(catalog, st.imagePhotos.isNotEmpty()).choices
                .any { it.familyId == id && it.versionId == st.imageVersionId }
            reconcile(st.copy(
                imageFamilyId = id,
                imageVersionId = if (keepVersion) st.imageVersionId else "",
            ))
        }
        // This reads the state after the update, so the reconciled choice is stored; with no
        // catalog the unchanged state is stored.
        rememberImage(_state.value)
    }

    fun setImageVersion(id: String) {
        _state.update { reconcile(it.copy(imageVersionId = id)) }
        rememberImage(_state.value)
    }

    fun setImageModel(id: String) {
        // Picking a model directly clears both family and version.
        _state.update { reconcile(it.copy(imageFamilyId = "", imageVersionId = "", imageModelId = id)) }
        rememberImage(_state.value)
    }

    fun setImageAspect(value: String) {
        _state.update { reconcile(it.copy(imageAspect = value)) }
        rememberImage(_state.value)
    }

    fun setImageResolution(value: String) {
        _state.update { it.copy(imageResolution = value) }
        prefs.edit().putString("image_resolution", value).apply()
    }

    fun setImageCount(value: Int) {
        // Clamped before storing: 0 becomes 1, 9 becomes 4.
        val count = value.coerceIn(1, 4)
        _state.update { it.copy(imageCount = count) }
        prefs.edit().putInt("image_count", count).apply()
    }

    fun setVideoFamily(id: String) {
        _state.update { st ->
            val catalog = st.catalog ?: return@update st
            // The current variant is kept only if the new family offers it.
            val keepVariant = videoMenu(catalog, st.videoPhoto != null).choices
                .any { it.familyId == id && it.versionId == st.videoVariantId }
            reconcile(st.copy(
                videoFamilyId = id,
                videoVariantId = if (keepVariant) st.videoVariantId else "",
            ))
        }
        rememberVideo(_state.value)
    }

    fun setVideoVariant(id: String) {
        _state.update { reconcile(it.copy(videoVariantId = id)) }
        rememberVideo(_state.value)
    }

    fun setVideoModel(id: String) {
        _state.update { reconcile(it.copy(videoFamilyId = "", videoVariantId = "", videoModelId = id)) }
        rememberVideo(_state.value)
    }

    fun setVideoResolution(value: String) {
        _state.update { it.copy(videoResolution = value) }
        prefs.edit().putString("video_resolution", value).apply()
    }

    fun setVideoDuration(value: String) {
        _state.update { it.copy(videoDuration = value) }
        prefs.edit().putString("video_duration", value).apply()
    }

    fun setVideoAspect(value: String) {
        _state.update { it.copy(videoAspect = value) }
        prefs.edit().putString("video_aspect", value).apply()
    }

    fun setVideoMode(value: String) {
        _state.update { it.copy(videoMode = value) }
        prefs.edit().putString("video_mode", value).apply()
    }

    fun addImagePhoto(uri: Uri) {
        enqueuePhoto(uri) { photoId, preview ->
            _state.update { st ->
                // Only the newest photos the selected model accepts are kept.
                val max = maxInputImages(selectedImageModel(st))
                // takeLast drops the oldest photos: with max 2, [p1, p2] plus p3 becomes [p2, p3].
                reconcile(st.copy(imagePhotos = (st.imagePhotos + PhotoRef(photoId, preview, null)).takeLast(max)))
            }
        }
    }

    fun moveImagePhoto(from: Int, to: Int) {
        _state.update { st ->
            val photos = st.imagePhotos
            // Out-of-range indices or from == to leave the state unchanged.
            if (from >= 0 && from < photos.size && to >= 0 && to < photos.size && from != to) {
                val list = photos.toMutableList()
                // Removing first shifts later indices, so the photo ends up at index `to` of the
                // final list: [a, b, c] with from 0, to 2 gives [b, c, a].
                list.add(to, list.removeAt(from))
                st.copy(imagePhotos = list)
            } else {
                st
            }
        }
    }
}
