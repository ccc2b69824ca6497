package ru.welverix.studio.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.welverix.studio.data.AppUpdateInfo
import ru.welverix.studio.data.Remote
import ru.welverix.studio.data.remote
import ru.welverix.studio.logic.parseSiteOrigin
import ru.welverix.studio.logic.safeUpdateFileName

class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences("studio", Context.MODE_PRIVATE)
    /**
     * Declared before _state because the initial state reads it. When no stored base_url exists,
     * the API address derived from this origin is used, or the origin itself if none can be
     * derived.
     */
    private val initialSiteOrigin = prefs.getString("site_origin", DEFAULT_BASE) ?: DEFAULT_BASE
    private val _state = MutableStateFlow(
        StudioUiState(
            sessionId = getOrCreateSessionId(prefs),
            backendName = REMOTE_BACKEND_NAME,
            baseUrl = prefs.getString("base_url", apiBaseUrl(initialSiteOrigin) ?: initialSiteOrigin)!!,
            lmModel = prefs.getString("lm_model", "gpt-5.4")!!,
            draftModel = prefs.getString("draft_model", "gpt-4o-mini")!!,
            cdnModel = prefs.getString("cdn_model", "z-ai/glm-5")!!,
            videoModel = prefs.getString("video_model", "seedance-2-0-video")!!,
            hostField = prefs.getString("typed_host", "") ?: "",
            siteOrigin = initialSiteOrigin,
            updateAutoInstall = prefs.getBoolean("update_auto_install", false),
            updateWifiOnly = prefs.getBoolean("update_wifi_only", false),
            renderDefaults = PipelineStatePayload(
                aspectRatio = StudioCatalog.DEFAULT_ASPECT,
                resolution = StudioCatalog.DEFAULT_RESOLUTION,
                variants = StudioCatalog.DEFAULT_VARIANTS,
            ),
        ),
    )
    /**
     * Property initializers run top to bottom, so this must stay below _state: it reads the base
     * URL that was restored there.
     */
    private val repository = StudioRepository.create(BASE, _state.value.baseUrl)
    private var updateCheckJob: Job? = null
    private var updateDownloadJob: Job? = null

    fun setCutoutCaption(value: String) {
        // Input is truncated to 5000 characters rather than rejected.
        _state.update { it.copy(cutoutCaption = value.take(5000)) }
    }

    fun setVideoPrompt(value: String) {
        _state.update { it.copy(videoPrompt = value.take(20000)) }
    }

    fun openSettings() {
        _state.update { it.copy(settingsOpen = true, settingsPage = SettingsPage.Hub) }
    }

    fun closeSettings() {
        _state.update { it.copy(settingsOpen = false, settingsPage = SettingsPage.Hub) }
    }

    fun showSettingsPage(page: SettingsPage) {
        _state.update { it.copy(settingsPage = page) }
        // Opening the Device page always triggers an update check.
        if (page == SettingsPage.Device) checkForAppUpdate()
    }

    fun applySiteAddress() {
        val field = _state.value.hostField.trim()
        // An empty field is accepted and means automatic site selection.
        if (field.isNotEmpty() && parseSiteOrigin(field) == null) {
            _state.update {
                it.copy(
                    healthError = "Не получилось",
                )
            }
            return
        }
        viewModelScope.launch { switchSite(field) }
    }

    fun useAutomaticSite() {
        _state.update { it.copy(hostField = "") }
        // The stored host is removed too, so the typed address is not restored on the next launch.
        prefs.edit().remove("typed_host").apply()
        viewModelScope.launch { switchSite("") }
    }

    /** Skips the check while a previous one is still running. */
    fun checkForAppUpdate() {
        if (updateCheckJob?.isActive == true) return
        updateCheckJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    updateChecking = true,
                )
            }
            when (val checked = remote { repository.checkForAppUpdate(addRandom = true) }) {
                is Remote.Ok -> applyUpdate(checked.value)
                is Remote.Fail -> _state.update {
                    it.copy(
                        updateChecking = false,
                        update = null,
                        updatePromptEnabled = false,
                    )
                }
            }
        }
    }

    fun dismissUpdatePrompt() {
        val update = _state.value.update
        _state.update { it.copy(updatePromptEnabled = false) }
        // Forced updates and blank keys are never stored, so a forced update keeps prompting after
        // dismissal.
        if (update != null && !update.force && update.artifactKey.isNotBlank()) {
            prefs.edit().putString("dismissed_update", update.artifactKey).apply()
        }
    }

    /** Starts downloading the offered update unless one is already in progress. */
    fun startUpdateDownload() {
        val update = _state.value.update
        if (update == null || update.downloadUrl.isBlank() ||
            _state.value.updateDownload.phase == UpdatePhase.Downloading
        ) return
        _state.update {
            it.copy(
                updatePromptEnabled = false,
                updateDownload = UpdateDownload(
                    phase = UpdatePhase.Downloading,
                    totalBytes = update.fileSizeBytes.coerceAtLeast(0L),
                    fileName = safeUpdateFileName(update.fileName),
                ),
            )
        }
        // The guard above only rejects a download in progress, so any leftover job is cancelled
        // before its replacement starts.
        updateDownloadJob?.cancel()
        updateDownloadJob = viewModelScope.launch { downloadUpdate(update) }
    }

    fun cancelUpdateDownload() {
        updateDownloadJob?.cancel()
        _state.update { it.copy(updateDownload = UpdateDownload()) }
    }

    /** Hands the downloaded APK to the system installer. */
    fun openDownloadedUpdate(context: Context): Boolean {
        val filePath = _state.value.updateDownload.filePath
        if (filePath.isBlank()) return false
        val file = File(filePath)
        // The file may have been deleted since the download finished.
        if (!file.isFile) return false
        return try {
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".files",
                file,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK lets this start from a non-Activity context; the read grant lets the
                // installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun openUpdateLink(context: Context) {
        val link = _state.value.update?.downloadUrl?.trim().orEmpty()
        if (link.isBlank()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no app can open the link, the failure is ignored.
        runCatching { context.startActivity(intent) }
    }
}
