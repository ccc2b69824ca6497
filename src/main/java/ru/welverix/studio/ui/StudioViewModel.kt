package ru.welverix.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import ru.welverix.studio.StudioApplication
import ru.welverix.studio.data.StudioApi
import ru.welverix.studio.logic.parseSiteOrigin
import ru.welverix.studio.notify.JobAlerts

class StudioViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws if the app's Application class is not StudioApplication.
     */
    private val studioApp = app as StudioApplication
    private val http = studioApp.http
    private val prefs = studioApp.statePrefs

    /** Serializes session establishment (boot and incoming claims). */
    private val sessionGate = Mutex()
    private var cachedApi: StudioApi? = null
    private var cachedApiOrigin = ""
    private var lastClaimUri: String? = null
    private var pendingKeep: KeptSubmission? = null
    private var pollJob: Job? = null
    private var topupJob: Job? = null
    private var uploadBroken = false
    private var walletVisible = false
    private val photoIds = AtomicLong(1L)
    private val uploads = AtomicInteger(0)
    private val keptInputs = LinkedHashMap<String, KeptSubmission>()
    /**
     * An empty or unparsable stored origin gives null, which falls back to the default site.
     */
    private var activeOrigin: String = (prefs.getString(KEY_LAST_ORIGIN, "") ?: "").parseSiteOrigin()
        ?: "https://site.example"
    private var updateCheckJob: Job? = null
    private var updateDownloadJob: Job? = null

    private val _state = MutableStateFlow(initialState())

    val state: StateFlow<StudioUiState> = _state.asStateFlow()

    private val _openUrl = MutableStateFlow<OpenRequest?>(null)
    val openUrl: StateFlow<OpenRequest?> = _openUrl.asStateFlow()
    /**
     * Resetting to null means a request is acted on once. A StateFlow would otherwise hand it
     * again to each new collector.
     */
    fun consumeOpenUrl() { _openUrl.value = null }

    val httpClient: OkHttpClient
        get() = http.client

    private var foreground = ProcessLifecycleOwner.get().lifecycle.currentState
        .isAtLeast(Lifecycle.State.STARTED)
    /**
     * Seeded from the state at construction. When this is false, the first onStart is skipped and
     * the launched boot covers it.
     */
    private var startedOnce = foreground
    init {
        viewModelScope.launch { sessionGate.withLock { boot() } }
        // App came to the foreground: banners have been read in-app -- retract
        // them. App went to background with jobs in flight: begin (re)watching.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                foreground = true
                JobAlerts.stopWatch(getApplication())
                // The first start is already covered by the boot launched above.
                if (!startedOnce) {
                    startedOnce = true
                    return
                }
                viewModelScope.launch { onStartCheck() }
            }
            override fun onStop(owner: LifecycleOwner) {
                foreground = false
                // Polling and top-up work stop while the app is in the background. Finished-job
                // watching moves to JobAlerts instead.
                pollJob?.cancel()
                topupJob?.cancel()
                watchFinishedJobs()
            }
        })
    }

    fun onIncomingUri(uri: String) {
        val trimmed = uri.trim()
        // Blank URIs are ignored, and a URI equal to the last one seen is dropped. The URI is
        // recorded before the claim runs, so even a failed claim is not retried for the same URI.
        if (trimmed.isBlank() || trimmed == lastClaimUri) return
        lastClaimUri = trimmed
        // Holding sessionGate means a claim never overlaps boot or another claim.
        viewModelScope.launch { sessionGate.withLock { claim(trimmed) } }
    }

    /** Typed host, persisted so a relaunch keeps it. */
    fun setHost(value: String) {
        // Both the state and prefs keep the same value, cut to 300 characters.
        _state.update { it.copy(host = value.take(300)) }
        prefs.edit().putString(KEY_TYPED_HOST, value.take(300)).apply()
    }

    /** Marks sign-in as in progress; returns false if it already was. */
    fun markLoginBusy(): Boolean {
        // When a sign-in is already in progress, this returns early and leaves authError
        // untouched.
        if (_state.value.authBusy) return false
        _state.update { it.copy(authError = null, authBusy = true) }
        return true
    }

    /** User backed out of the browser: retract the in-progress lock and leave the
     *  session as it was. */
    fun cancelLogin() { _state.update { it.copy(authBusy = false) } }

    fun startLogin(provider: String) {
        // This only guards against a sign-in already in progress. It does not set authBusy itself.
        if (_state.value.authBusy) return
        viewModelScope.launch { openWebLogin(provider) }
    }

    private companion object {
        const val APK_MIME = "application/vnd.android.package-archive"
        const val HISTORY_PAGE = 50
        const val KEY_CACHED_ORIGINS = "cached_origins"
        const val KEY_DEVICE = "device_id"
        const val KEY_DISMISSED_UPDATE = "dismissed_update"
        const val KEY_IMAGE_ASPECT = "image_aspect"
        const val KEY_IMAGE_COUNT = "image_count"
        const val KEY_IMAGE_FAMILY = "image_family"
        const val KEY_IMAGE_MODEL = "image_model"
        const val KEY_IMAGE_RESOLUTION = "image_resolution"
        const val KEY_IMAGE_VERSION = "image_version"
        const val KEY_LAST_ORIGIN = "last_origin"
        const val KEY_NONCE = "pending_nonce"
        const val KEY_OPEN_JOB = "open_job"
        const val KEY_REQUEST = "pending_request"
        const val KEY_TOPUP = "pending_topup"
        const val KEY_TYPED_HOST = "typed_host"
        const val KEY_VIDEO_ASPECT = "video_aspect"
        const val KEY_VIDEO_DURATION = "video_duration"
        const val KEY_VIDEO_FAMILY = "video_family"
        const val KEY_VIDEO_MODE = "video_mode"
        const val KEY_VIDEO_MODEL = "video_model"
        const val KEY_VIDEO_RESOLUTION = "video_resolution"
        const val KEY_VIDEO_VARIANT = "video_variant"
    }
}
