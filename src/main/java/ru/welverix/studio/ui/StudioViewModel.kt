/*
 * Holds the studio screen as one StudioUiState flow and runs the network work behind it: finding a
 * reachable site origin, session boot and sign-in claims, uploads, image, cutout and video
 * generation, job polling, history paging and deletion, wallet top-ups and app updates. Public
 * methods either update _state directly or launch viewModelScope coroutines that call the
 * StudioApi returned by api() for activeOrigin. Boot and claims run one at a time under
 * sessionGate. Model picks and attachments pass through reconcile so they stay valid for the
 * loaded catalog, and are saved to prefs. Server failures go through rejectStudio, which drops the
 * session or refreshes the CSRF token.
 */
package ru.welverix.studio.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.extension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import ru.welverix.studio.StudioApplication
import ru.welverix.studio.data.AppUpdateInfo
import ru.welverix.studio.data.AuthClaimRequest
import ru.welverix.studio.data.ImageModel
import ru.welverix.studio.data.JobResponse
import ru.welverix.studio.data.Remote
import ru.welverix.studio.data.SessionResponse
import ru.welverix.studio.data.StudioApi
import ru.welverix.studio.data.StudioJob
import ru.welverix.studio.data.VideoModel
import ru.welverix.studio.data.isBlockedMessage
import ru.welverix.studio.data.remote
import ru.welverix.studio.logic.KeptLink
import ru.welverix.studio.logic.ReuseTarget
import ru.welverix.studio.logic.AUTH_PROVIDER_VK
import ru.welverix.studio.logic.authProviderOrNull
import ru.welverix.studio.logic.authStartUrl
import ru.welverix.studio.logic.CUTOUT_PROMPT_MAX
import ru.welverix.studio.logic.cutoutModel
import ru.welverix.studio.logic.imageMenu
import ru.welverix.studio.logic.imageModelsFor
import ru.welverix.studio.logic.imageResolutions
import ru.welverix.studio.logic.imageSizes
import ru.welverix.studio.logic.isNewerAppFile
import ru.welverix.studio.logic.keepDurableLink
import ru.welverix.studio.logic.keepDurableUrl
import ru.welverix.studio.logic.MAX_ACTIVE_JOBS
import ru.welverix.studio.logic.maxInputImages
import ru.welverix.studio.logic.newlyFinished
import ru.welverix.studio.logic.parseSiteOrigin
import ru.welverix.studio.logic.parseStudioAuthCallback
import ru.welverix.studio.logic.pickModelChoice
import ru.welverix.studio.logic.publicMessage
import ru.welverix.studio.logic.reuseDraft
import ru.welverix.studio.logic.SITE_ORIGIN_DEFAULT
import ru.welverix.studio.logic.safeUpdateFileName
import ru.welverix.studio.logic.siteOriginCandidates
import ru.welverix.studio.logic.studioAppRedirect
import ru.welverix.studio.logic.videoMenu
import ru.welverix.studio.logic.videoModelsFor
import ru.welverix.studio.media.shareFile
import ru.welverix.studio.notify.JobAlerts
import ru.welverix.studio.notify.StudioPush

/**
 * One instance serves every tab. Its coroutines live in viewModelScope, so clearing the model
 * cancels polling, top-up checks, uploads and downloads together.
 */
class StudioViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast needs the Application to be a StudioApplication. With any other Application,
     * constructing this model throws ClassCastException.
     */
    private val studioApp = app as StudioApplication
    /**
     * Shared HTTP setup. This class uses its client, cookieJar and csrfStore, and its api(origin)
     * factory, which api() below wraps with a cache.
     */
    internal val http = studioApp.http
    /**
     * One preferences store keeps everything that must outlive the process here: saved model
     * choices, typed host, last and cached origins, sign-in nonce and request, pending top-up
     * label, device id, dismissed update and a job to open later.
     */
    private val prefs = studioApp.statePrefs

    /** Serializes session establishment (boot and incoming claims). */
    private val sessionGate = Mutex()
    /**
     * Cached API for cachedApiOrigin. api() reuses it only while that origin still equals
     * activeOrigin. connectOrigin and switchSite also null it whenever they move activeOrigin.
     */
    private var cachedApi: StudioApi? = null
    private var cachedApiOrigin = ""
    /**
     * Last callback URI handed to claim. Only an exact repeat of the same trimmed string is
     * ignored, so a second, different callback still gets through.
     */
    private var lastClaimUri: String? = null
    /** What was sent for the job about to be submitted, parked until its id is known. */
    private var pendingKeep: KeptSubmission? = null
    /**
     * The one job-status polling loop. startPolling always cancels it before launching a new one,
     * so two loops never run at once.
     */
    private var pollJob: Job? = null
    /**
     * The one pending top-up polling loop, started by ensureTopupPoll. onStop, dropLocalSession
     * and hiding the wallet cancel it.
     */
    private var topupJob: Job? = null
    /**
     * Set by any failed upload. launchGenerate clears it at the start of a submission and aborts
     * the submission if it is set once the uploads have finished.
     */
    private var uploadBroken = false
    /** Кошелёк / пополнение открыты — пока ждём платёж, опрашиваем пополнение. */
    private var walletVisible = false
    /**
     * Source of local ids for every photo and clip slot. incrementAndGet makes the first id 2. Ids
     * are unique across all slots, which lets assignPhoto, assignClip and dropPhoto scan every
     * slot for one id.
     */
    private val photoIds = AtomicLong(1L)
    // In-flight uploads. Generation waits for them so a photo can’t be left behind.
    private val uploads = AtomicInteger(0)
    /** Kept inputs keyed by job id, oldest first. */
    private val keptInputs = LinkedHashMap<String, KeptSubmission>()
    /**
     * Starts from the saved last origin when it parses, otherwise from SITE_ORIGIN_DEFAULT.
     * connectOrigin rewrites it while it probes candidates.
     */
    private var activeOrigin: String = parseSiteOrigin(prefs.getString(KEY_LAST_ORIGIN, "") ?: "")
        ?: SITE_ORIGIN_DEFAULT
    /**
     * Kept so that checkForAppUpdate can skip a check while the previous one is still active.
     */
    private var updateCheckJob: Job? = null
    /**
     * Kept so that cancelUpdateDownload, or a new download, can cancel a running download.
     */
    private var updateDownloadJob: Job? = null

    /**
     * Internal so that helper calls outside this class body can read and update the state. The
     * starting values come from prefs through initialState.
     */
    internal val _state = MutableStateFlow(initialState())

    /**
     * Read-only view for the UI. Because it is a StateFlow, an update whose result equals the
     * current state is not emitted again.
     */
    val state: StateFlow<StudioUiState> = _state.asStateFlow()

    /**
     * Holds one pending URL to open. A second request made before the UI calls consumeOpenUrl
     * replaces the first.
     */
    private val _openUrl = MutableStateFlow<OpenRequest?>(null)
    val openUrl: StateFlow<OpenRequest?> = _openUrl.asStateFlow()
    fun consumeOpenUrl() { _openUrl.value = null }

    /**
     * Exposes the shared OkHttp client so other layers can load media with the same cookies and
     * settings.
     */
    val httpClient: OkHttpClient
        get() = http.client

    /**
     * Taken from the process lifecycle when the model is created. The observer below keeps it
     * current, and every polling loop checks it before each round.
     */
    private var foreground = ProcessLifecycleOwner.get().lifecycle.currentState
        .isAtLeast(Lifecycle.State.STARTED)
    /**
     * The first onStart is skipped and the launched boot covers it. That start is either replayed by
     * addObserver, when the process is already started, or the process's next one.
     */
    private var startedOnce = false
    /**
     * Boot is queued under sessionGate first, so an incoming claim that arrives early waits for
     * it. The observer is added afterwards and skips the first onStart, because boot already
     * covers that start.
     */
    init {
        viewModelScope.launch { sessionGate.withLock { boot() } }
        // App came to the foreground: banners have been read in-app -- retract
        // them. App went to background with jobs in flight: begin (re)watching.
        val observer = object : DefaultLifecycleObserver {
            // Runs each time the whole app process comes to the foreground, not when a single
            // screen starts.
            override fun onStart(owner: LifecycleOwner) {
                foreground = true
                // Background watching of job ids ends once the user is back in the app, where
                // polling takes over.
                JobAlerts.stopWatch(getApplication())
                // The first start is already covered by the boot launched above.
                if (!startedOnce) {
                    startedOnce = true
                    return
                }
                // Any later return to the foreground runs refreshOnStart in a new coroutine.
                viewModelScope.launch { refreshOnStart() }
            }
            // Going to the background cancels both loops. watchFinishedJobs then hands the ids of
            // jobs still running to JobAlerts, so it keeps following them while the UI is hidden.
            override fun onStop(owner: LifecycleOwner) {
                foreground = false
                pollJob?.cancel()
                topupJob?.cancel()
                watchFinishedJobs()
            }
        }
        // If the process is already STARTED, addObserver delivers onStart at once. That call is
        // the one consumed by startedOnce.
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        // A cleared model stops following the process, which outlives it.
        addCloseable { ProcessLifecycleOwner.get().lifecycle.removeObserver(observer) }
    }

    /**
     * Handles a callback link delivered to the app. Blank links and a direct repeat of the last
     * link are ignored. Everything else becomes a claim, serialized with boot and other claims by
     * sessionGate.
     */
    fun onIncomingUri(uri: String) {
        val trimmed = uri.trim()
        if (trimmed.isBlank() || trimmed == lastClaimUri) return
        lastClaimUri = trimmed
        viewModelScope.launch { sessionGate.withLock { claim(trimmed) } }
    }

    /** Typed host, persisted so a relaunch keeps it. */
    fun setHost(value: String) {
        // Field and stored value are both cut to 300 characters, the same limit switchSite uses
        // when it saves the host.
        _state.update { it.copy(hostField = value.take(300)) }
        prefs.edit().putString(KEY_TYPED_HOST, value.take(300)).apply()
    }

    /** Marks sign-in as in progress; returns false if it already was. */
    fun markLoginBusy(): Boolean {
        if (_state.value.authBusy) return false
        _state.update { it.copy(authError = null, authBusy = true) }
        return true
    }

    /** User backed out of the browser: retract the in-progress lock and leave the
     *  session as it was. */
    fun cancelLogin() { _state.update { it.copy(authBusy = false) } }

    /**
     * Does nothing while authBusy is set. Otherwise openWebLogin runs in a coroutine, finds an
     * origin and publishes the browser URL through openUrl.
     */
    fun startLogin(provider: String) {
        if (_state.value.authBusy) return
        viewModelScope.launch { openWebLogin(provider) }
    }

    /**
     * Exchanges a provider access token for a studio session. An unknown provider, or a blank
     * token with a known provider, releases the lock first. That lets startLogin pass its authBusy
     * check and fall back to the browser flow. An unknown provider only releases the lock.
     */
    fun claimProviderToken(provider: String, accessToken: String, providerUserId: String) {
        val publicProvider = authProviderOrNull(provider).orEmpty()
        val token = accessToken.trim()
        if (publicProvider.isEmpty() || token.isBlank()) {
            cancelLogin()
            if (publicProvider.isNotEmpty()) startLogin(publicProvider)
            return
        }
        viewModelScope.launch {
            sessionGate.withLock {
                _state.update { it.copy(authBusy = true, authError = null) }
                // The origin is resolved inside the gate, so a claim cannot run against an origin
                // that a concurrent boot is still probing.
                val origin = connectOrigin(_state.value.hostField) ?: run {
                    _state.update { it.copy(booting = false, authBusy = false, authError = "Нет сети") }
                    return@withLock
                }
                rememberOrigin(origin)
                // The token, the normalized provider name and the provider user id go to the API.
                // finishClaim then applies the session or the error exactly as for a link-based
                // claim.
                finishClaim(remote {
                    claimProviderSession(
                        publicProvider,
                        token,
                        providerUserId
                    )
                })
            }
        }
    }

    /**
     * Sets authBusy while it finds an origin. On failure it shows the network error. On success it
     * stores a fresh nonce and request id, and claim later checks the callback against these two
     * values.
     */
    private suspend fun openWebLogin(provider: String) {
        _state.update { it.copy(authBusy = true, authError = null) }
        val origin = connectOrigin(_state.value.hostField)
        if (origin == null) {
            _state.update { it.copy(booting = false, authBusy = false, authError = "Нет сети") }
            return
        }
        rememberOrigin(origin)
        // Each token() is a random 32-character hex string, so every login attempt gets its own
        // nonce and request pair.
        val nonce = token()
        val request = token()
        prefs.edit()
            .putString("pending_nonce", nonce)
            .putString("pending_request", request)
            .apply()
        // The redirect comes from studioAppRedirect for the same origin, so the callback later
        // reaches onIncomingUri and is matched against the stored pair.
        val url = authStartUrl(origin, provider, studioAppRedirect(origin), deviceId(), nonce, request)
        // The busy flag is released before the browser opens. markLoginBusy and cancelLogin handle
        // the lock around the external step.
        _state.update { it.copy(authBusy = false) }
        // The in-app browser is requested (external = false). preferVk is set only for the VK
        // provider.
        _openUrl.value = OpenRequest(url = url, external = false, preferVk = provider == AUTH_PROVIDER_VK)
    }

    /**
     * The API is captured before launching. The push unregister and the remote logout then both go
     * out through the instance bound to the current origin, before dropLocalSession clears cookies
     * and state.
     */
    fun logout() {
        // The push token and the remote logout go out while the session cookie and CSRF token
        // still exist; dropLocalSession clears both.
        val sessionApi = api()
        viewModelScope.launch {
            StudioPush.unregister(getApplication(), sessionApi)
            logoutRemote(sessionApi)
            dropLocalSession(null)
        }
    }

    /**
     * Only a move away from History clears the selection mode, the selected ids and the delete
     * error. Switching to History keeps whatever selection exists.
     */
    fun selectTab(tab: StudioTab) = _state.update {
        if (tab == StudioTab.History) {
            it.copy(tab = tab)
        } else {
            // Leaving the history tab drops its selection.
            it.copy(tab = tab, selectingHistory = false, selectedJobIds = emptySet(), historyDeleteError = null)
        }
    }

    /**
     * Ignored when signed out or while a refresh is already running. The finally block clears
     * refreshing even if reloadCore throws. Polling restarts afterwards only in the foreground
     * with a live session.
     */
    fun refresh() {
        if (!_state.value.loggedIn || _state.value.refreshing) return
        viewModelScope.launch {
            _state.update { it.copy(refreshing = true) }
            try {
                reloadCore()
            } finally {
                _state.update { it.copy(refreshing = false) }
            }
            if (foreground && _state.value.loggedIn) startPolling()
        }
    }

    /**
     * The prompt is cut at 5000 characters, the same limit generateImage checks after trimming.
     */
    fun setImagePrompt(value: String) =
        _state.update { it.copy(imagePrompt = value.take(5000)) }

    /**
     * Cut to CUTOUT_PROMPT_MAX, the same limit generateCutout enforces after trimming.
     */
    fun setCutoutCaption(value: String) {
        _state.update { it.copy(cutoutCaption = value.take(CUTOUT_PROMPT_MAX)) }
    }

    /**
     * The field keeps up to 20000 characters. generateVideo applies the real, model-dependent
     * limit when it submits.
     */
    fun setVideoPrompt(value: String) {
        _state.update { it.copy(videoPrompt = value.take(20000)) }
    }

    /**
     * Always opens on the hub page, whatever page was shown last.
     */
    fun openSettings() {
        _state.update { it.copy(settingsOpen = true, settingsPage = SettingsPage.Hub) }
    }

    fun closeSettings() {
        _state.update { it.copy(settingsOpen = false, settingsPage = SettingsPage.Hub) }
    }

    /**
     * Opening the Device page also starts an update check, which checkForAppUpdate skips if one is
     * already running.
     */
    fun showSettingsPage(page: SettingsPage) {
        _state.update { it.copy(settingsPage = page) }
        if (page == SettingsPage.Device) checkForAppUpdate()
    }

    /**
     * An empty field means automatic origin choice and goes straight to switchSite. Text that does
     * not parse shows an error and starts nothing.
     */
    fun applySiteAddress() {
        val field = _state.value.hostField.trim()
        if (field.isNotEmpty() && parseSiteOrigin(field) == null) {
            _state.update {
                it.copy(
                    hostMessage = "Не получилось",
                )
            }
            return
        }
        viewModelScope.launch { switchSite(field) }
    }

    /**
     * Clears the typed host in state and in prefs ("typed_host" is the same key as
     * KEY_TYPED_HOST), then lets switchSite pick an origin from the candidates.
     */
    fun useAutomaticSite() {
        _state.update { it.copy(hostField = "") }
        prefs.edit().remove("typed_host").apply()
        viewModelScope.launch { switchSite("") }
    }

    /** Skips the check while a previous one is still running. */
    fun checkForAppUpdate() {
        // A repeat call while the previous check is still active returns at once, so
        // checkingUpdate is never cleared twice by overlapping checks.
        if (updateCheckJob?.isActive == true) return
        updateCheckJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    checkingUpdate = true,
                )
            }
            // On success, applyUpdate decides whether to offer the update. Any failure drops the
            // offer and the prompt instead of keeping stale data.
            when (val checked = remote { fetchAppUpdate() }) {
                is Remote.Ok -> applyUpdate(checked.value)
                is Remote.Fail -> _state.update {
                    it.copy(
                        checkingUpdate = false,
                        update = null,
                        updatePrompt = false,
                    )
                }
            }
        }
    }

    /**
     * Hides the prompt. For an optional update with an artifact key, the key is saved so
     * applyUpdate stops prompting for that same artifact. Forced updates are never remembered.
     */
    fun dismissUpdatePrompt() {
        val update = _state.value.update
        _state.update { it.copy(updatePrompt = false) }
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
                updatePrompt = false,
                updateDownload = UpdateDownload(
                    phase = UpdatePhase.Downloading,
                    total = update.fileSizeBytes.coerceAtLeast(0L),
                    fileName = safeUpdateFileName(update.fileName),
                ),
            )
        }
        // Any earlier download job is cancelled before the new one is stored.
        updateDownloadJob?.cancel()
        updateDownloadJob = viewModelScope.launch { downloadUpdate(update) }
    }

    /**
     * Cancels the job and resets the download state to its defaults. downloadUpdate rethrows
     * cancellation, so it does not overwrite this reset with Failed.
     */
    fun cancelUpdateDownload() {
        updateDownloadJob?.cancel()
        _state.update { it.copy(updateDownload = UpdateDownload()) }
    }

    /** Hands the downloaded APK to the system installer. */
    fun openDownloadedUpdate(context: Context): Boolean {
        val filePath = _state.value.updateDownload.filePath
        if (filePath.isBlank()) return false
        val file = File(filePath)
        if (!file.isFile) return false
        return try {
            // The authority is the package name plus ".files", so it must match a FileProvider
            // declared under that name for the URI to resolve.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".files",
                file,
            )
            // NEW_TASK is needed because the given context may not be an Activity. The read grant
            // lets the installer open the content URI.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Fallback that opens the raw download URL in whatever app handles it. Failures to start an
     * activity are swallowed.
     */
    fun openUpdateLink(context: Context) {
        val link = _state.value.update?.downloadUrl?.trim().orEmpty()
        if (link.isBlank()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }

    /**
     * Saves the choice through JobAlerts. Turning alerts off also stops any background watch at
     * once.
     */
    fun setNotifyReady(enabled: Boolean) {
        JobAlerts.setEnabled(prefs, enabled)
        _state.update { it.copy(notifyReady = enabled) }
        if (!enabled) JobAlerts.stopWatch(getApplication<Application>())
    }

    /**
     * Only raises a flag for the UI, which must call finishNotifyPrompt once the permission dialog
     * has finished.
     */
    fun requestNotifyPermission() {
        _state.update { it.copy(askNotifyPermission = true) }
    }

    /**
     * Records the prompt outcome, then reads the effective setting back from JobAlerts instead of
     * trusting the granted flag.
     */
    fun finishNotifyPrompt(granted: Boolean) {
        JobAlerts.markPrompted(prefs, granted)
        _state.update {
            it.copy(notifyReady = JobAlerts.enabled(prefs), askNotifyPermission = false)
        }
    }

    /**
     * Opens a job in the History viewer at its first image. viewerToken grows each time, so the UI
     * can react even when the same job is opened twice. Before sign-in or during boot, the id is
     * stored under "open_job" for consumePendingJob.
     */
    fun openJob(id: String) {
        val jobId = id.trim()
        if (jobId.isEmpty()) return
        val st = _state.value
        if (st.loggedIn && !st.booting) {
            _state.update {
                it.copy(
                    tab = StudioTab.History,
                    viewerJobId = jobId,
                    viewerImageIndex = 0,
                    viewerToken = it.viewerToken + 1,
                )
            }
            return
        }
        // Not signed in yet (or still starting up): keep the job to open later.
        prefs.edit().putString("open_job", jobId).apply()
    }

    /**
     * Example: if the current version v2 is also listed under the new family, it survives.
     * Otherwise the version becomes blank and reconcile picks one. Without a catalog nothing
     * changes.
     */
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
        // The state is saved after the update, so the values stored are the reconciled ones.
        rememberImage(_state.value)
    }

    fun setImageVersion(id: String) {
        _state.update { reconcile(it.copy(imageVersionId = id)) }
        rememberImage(_state.value)
    }

    /**
     * Family and version are blanked, so pickModelChoice is given only the model id to match.
     */
    fun setImageModel(id: String) {
        _state.update { reconcile(it.copy(imageFamilyId = "", imageVersionId = "", imageModelId = id)) }
        rememberImage(_state.value)
    }

    fun setImageAspect(value: String) {
        _state.update { reconcile(it.copy(imageAspect = value)) }
        rememberImage(_state.value)
    }

    /**
     * Stored as given, without reconcile. The next reconcile replaces it when the selected model
     * does not offer it.
     */
    fun setImageResolution(value: String) {
        _state.update { it.copy(imageResolution = value) }
        prefs.edit().putString("image_resolution", value).apply()
    }

    /**
     * Out-of-range counts are clamped: 0 becomes 1 and 7 becomes 4. The clamped value is also the
     * one saved.
     */
    fun setImageCount(value: Int) {
        val count = value.coerceIn(1, 4)
        _state.update { it.copy(imageCount = count) }
        prefs.edit().putInt("image_count", count).apply()
    }

    /**
     * The video menu is built with an input count of 1 when a video photo is attached and 0
     * otherwise. The variant is kept only if the new family lists it.
     */
    fun setVideoFamily(id: String) {
        _state.update { st ->
            val catalog = st.catalog ?: return@update st
            // The current variant is kept only if the new family offers it.
            val keepVariant = videoMenu(catalog, if (st.videoPhoto != null) 1 else 0).choices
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
        // Like setImageModel: family and variant are blanked so only the model id is passed to
        // pickModelChoice.
        _state.update { reconcile(it.copy(videoFamilyId = "", videoVariantId = "", videoModelId = id)) }
        rememberVideo(_state.value)
    }

    /**
     * Resolution, duration, aspect and mode are stored raw. reconcile later swaps in the model's
     * first offered value when the stored one is not supported.
     */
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

    /**
     * The placeholder is added at once with a null url and filled in when its upload finishes.
     * Example: with a model limit of 3 and three photos present, adding a fourth keeps the newest
     * three.
     */
    fun addImagePhoto(uri: Uri) {
        enqueuePhoto(uri) { photoId, preview ->
            _state.update { st ->
                // Only the newest photos the selected model accepts are kept.
                val max = maxInputImages(selectedImageModel(st))
                reconcile(st.copy(imagePhotos = (st.imagePhotos + PhotoRef(photoId, preview, null)).takeLast(max)))
            }
        }
    }

    /**
     * Moves one photo. Example: [a, b, c] from 0 to 2: removeAt(0) leaves [b, c], then add(2, a)
     * gives [b, c, a]. Out-of-range or equal indexes leave the state unchanged.
     */
    fun moveImagePhoto(from: Int, to: Int) {
        _state.update { st ->
            val photos = st.imagePhotos
            if (from >= 0 && from < photos.size && to >= 0 && to < photos.size && from != to) {
                val list = photos.toMutableList()
                list.add(to, list.removeAt(from))
                st.copy(imagePhotos = list)
            } else {
                st
            }
        }
    }

    /**
     * Ignored when signed out, while a page is already loading, or once the end is reached. The
     * offset is the number of jobs that have an id, so local items without an id do not shift
     * paging.
     */
    fun loadMoreHistory() {
        val st = _state.value
        if (!st.loggedIn || st.historyLoadingMore || st.historyEnd) return
        viewModelScope.launch {
            _state.update { it.copy(historyLoadingMore = true) }
            val offset = _state.value.jobs.count { !it.id.isNullOrBlank() }
            when (val result = remote { loadJobs(this@StudioViewModel, offset) }) {
                is Remote.Ok -> {
                    val response = result.value
                    val page = response.jobs ?: emptyList()
                    // Jobs already listed are skipped by id, so overlaps between pages never
                    // duplicate entries.
                    val existingIds = _state.value.jobs.mapNotNull { it.id }.toSet()
                    val newJobs = page.filter { job ->
                        val id = job.id
                        !id.isNullOrBlank() && id !in existingIds
                    }
                    // Example: a page of 50 jobs with at least one new job keeps paging open. A
                    // page of 49, a page that is not successful, or a page of only known jobs sets
                    // historyEnd. A network failure only clears the loading flag, so a retry is
                    // possible.
                    _state.update {
                        it.copy(
                            historyLoadingMore = false,
                            jobs = if (newJobs.isEmpty()) it.jobs else sortJobs(it.jobs + newJobs),
                            // A short or unproductive page means there is nothing more to load.
                            historyEnd = !response.success || page.size < HISTORY_PAGE || newJobs.isEmpty(),
                        )
                    }
                }
                is Remote.Fail -> _state.update { it.copy(historyLoadingMore = false) }
            }
        }
    }

    /**
     * Removing a photo can change which models accept the inputs, so the state is reconciled and
     * the choice saved.
     */
    fun removeImagePhoto(id: Long) {
        _state.update {
            reconcile(it.copy(imagePhotos = it.imagePhotos.filterNot { photo -> photo.id == id }))
        }
        rememberImage(_state.value)
    }

    /**
     * Replaces any earlier cutout photo. The old upload may still finish, but assignPhoto will no
     * longer find its id.
     */
    fun addCutoutPhoto(uri: Uri) = enqueuePhoto(uri) { id, preview -> _state.update { it.copy(cutoutPhoto = PhotoRef(id, preview, null)) } }
    fun removeCutoutPhoto() = _state.update { it.copy(cutoutPhoto = null) }

    /**
     * A video photo goes through reconcile, which may move it into the first-frame slot for a
     * Seedance model.
     */
    fun addVideoPhoto(uri: Uri) = enqueuePhoto(uri) { id, preview ->
        _state.update { reconcile(it.copy(videoPhoto = PhotoRef(id, preview, null))) }
    }

    /**
     * Clearing the photo changes the input count passed to the video menu, so the model choice is
     * reconciled and saved.
     */
    fun removeVideoPhoto() {
        _state.update {
            reconcile(it.copy(videoPhoto = null))
        }
        rememberVideo(_state.value)
    }

    /**
     * Both entry points share addSeedanceFrame, differing only in which slot is filled.
     */
    fun addSeedanceFirst(uri: Uri) = addSeedanceFrame(uri, last = false)
    fun addSeedanceLast(uri: Uri) = addSeedanceFrame(uri, last = true)

    // Dropping the first frame also drops the last one.
    fun removeSeedanceFirst() = _state.update {
        reconcile(it.copy(videoFirst = null, videoLast = null))
    }

    /**
     * Only the last frame goes. The first frame can stand alone, so no reconcile is needed.
     */
    fun removeSeedanceLast() = _state.update {
        it.copy(videoLast = null)
    }

    /**
     * Adds as many images as the remaining room allows. Example: limit 9 with 7 present gives room
     * 2. Picking 4 enqueues two and shows the too-many message.
     */
    fun addSeedanceRefImages(uris: List<Uri>) {
        val current = _state.value
        seedanceBlocked(current, "ref")?.let { warning ->
            _state.update { it.copy(formError = warning) }
            return
        }
        // A limit below 1 is raised to 1, so room is based on at least one slot.
        val limit = ((selectedVideoModel(current)?.referenceImages) ?: 9).coerceAtLeast(1)
        val room = limit - current.videoRefImages.size
        if (room <= 0) {
            _state.update { it.copy(formError = "Слишком много файлов") }
            return
        }
        uris.take(room).forEach { uri ->
            enqueuePhoto(uri) { id, preview ->
                _state.update { st ->
                    // The model may have changed while uploading, so the limit is checked again.
                    val max = ((selectedVideoModel(st)?.referenceImages) ?: limit).coerceAtLeast(1)
                    if (st.videoRefImages.size < max) {
                        st.copy(
                            videoRefImages = st.videoRefImages + PhotoRef(id, preview, null),
                            formError = null,
                        )
                    } else st
                }
            }
        }
        // Set after the loop on purpose: each enqueued insert clears formError at once, so setting
        // the message earlier would be lost.
        if (uris.size > room) _state.update { it.copy(formError = "Слишком много файлов") }
    }

    /**
     * Video and audio references share addSeedanceClips, with audio selecting the list and the
     * budget.
     */
    fun addSeedanceRefVideos(uris: List<Uri>) = addSeedanceClips(uris, audio = false)
    fun addSeedanceRefAudios(uris: List<Uri>) = addSeedanceClips(uris, audio = true)

    /**
     * Reference removals skip reconcile. Dropping a reference cannot break the other selections.
     */
    fun removeSeedanceRefImage(id: Long) = _state.update {
        it.copy(videoRefImages = it.videoRefImages.filterNot { item -> item.id == id })
    }

    fun removeSeedanceRefVideo(id: Long) = _state.update {
        it.copy(videoRefVideos = it.videoRefVideos.filterNot { item -> item.id == id })
    }

    fun removeSeedanceRefAudio(id: Long) = _state.update {
        it.copy(videoRefAudios = it.videoRefAudios.filterNot { a -> a.id == id })
    }

    /** sound=true ⇒ the generate-sound flag. */
    fun setVideoSound(enabled: Boolean) = _state.update { it.copy(videoSound = enabled) }

    /** Enable search only when no frames or references are attached. */
    fun setVideoSearch(enabled: Boolean) = _state.update { st ->
        val hasRefs = st.videoFirst != null || st.videoLast != null || st.videoRefImages.isNotEmpty() || st.videoRefVideos.isNotEmpty() || st.videoRefAudios.isNotEmpty()
        st.copy(videoSearch = enabled && !hasRefs)
    }

    /**
     * Rejects the pick when seedanceBlocked returns a message. An accepted frame replaces any
     * frame already in its slot and turns web search off.
     */
    private fun addSeedanceFrame(uri: Uri, last: Boolean) {
        val blocked = seedanceBlocked(_state.value, if (last) "last" else "frame")
        if (blocked != null) {
            _state.update { it.copy(formError = blocked) }
            return
        }
        enqueuePhoto(uri) { id, preview ->
            _state.update { st ->
                if (last) st.copy(videoLast = PhotoRef(id, preview, null), videoSearch = false, formError = null)
                else st.copy(videoFirst = PhotoRef(id, preview, null), videoSearch = false, formError = null)
            }
        }
    }

    /**
     * Example: a model advertising 2 reference videos with 1 attached leaves remaining 1. Picking
     * 3 uploads one and shows the too-many message.
     */
    private fun addSeedanceClips(uris: List<Uri>, audio: Boolean) {
        val current = _state.value
        val blocked = seedanceBlocked(current, "ref")
        if (blocked != null) {
            _state.update { it.copy(formError = blocked) }
            return
        }
        // When the selected model advertises its reference video/audio count, that is
        // the budget; otherwise fall back to 3. Only as many picks as remain are accepted.
        val model = selectedVideoModel(current)
        val advertised = if (audio) model?.referenceAudios else model?.referenceVideos
        // A missing, zero or negative advertised count falls back to a budget of 3.
        val budget = if (advertised != null && advertised > 0) advertised else 3
        val remaining = budget -
            (if (audio) current.videoRefAudios else current.videoRefVideos).size
        if (remaining <= 0) {
            _state.update { it.copy(formError = "Слишком много файлов") }
            return
        }
        val kindLabel = if (audio) "audio" else "video"
        for (uri in uris.take(remaining)) {
            // Placeholders are inserted at once. The cap is checked again against the model
            // selected at insert time, and a full list leaves the state unchanged.
            enqueueClip(uri, kindLabel) { ref ->
                _state.update { st ->
                    val currentList = if (audio) st.videoRefAudios else st.videoRefVideos
                    val curModel = selectedVideoModel(st)
                    val cap = (if (audio) curModel?.referenceAudios else curModel?.referenceVideos)?.takeIf { it > 0 } ?: budget
                    if (currentList.size >= cap) st
                    else if (audio) st.copy(videoRefAudios = st.videoRefAudios + ref, videoSearch = false, formError = null)
                    else st.copy(videoRefVideos = st.videoRefVideos + ref, videoSearch = false, formError = null)
                }
            }
        }
        // Runs after the loop because each successful insert clears formError.
        if (uris.size > remaining) _state.update { it.copy(formError = "Слишком много файлов") }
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
        // No selected model and a model without Seedance support return the same message.
        val model = selectedVideoModel(st) ?: return "Модель не поддерживает это"
        if (!model.seedance) return "Модель не поддерживает это"
        val hasFrames = st.videoFirst != null || st.videoLast != null
        val hasRefs = st.videoRefImages.isNotEmpty() || st.videoRefVideos.isNotEmpty() || st.videoRefAudios.isNotEmpty()
        // The missing-first-frame check comes before the exclusivity checks, so a last-frame pick
        // without a first frame always gets that message.
        if (kind == "last" && st.videoFirst == null) return "Для последнего кадра нужен первый"
        if ((kind == "frame" || kind == "last") && hasRefs) return "Кадры и референсы вместе не используются"
        if (kind == "ref" && hasFrames) return "Кадры и референсы вместе не используются"
        return null
    }

    // Image generation.
    fun generateImage() = launchGenerate {
        // Returns a message to show, or null. launchGenerate sets formError from the returned
        // message.
        val s = _state.value
        val model = selectedImageModel(s) ?: return@launchGenerate "Нет модели"
        // Промпт обрезается по краям и ограничен по длине.
        val prompt = s.imagePrompt.trim()
        // The check uses the trimmed prompt. Because the field is already capped at 5000, it only
        // triggers if that cap changes.
        if (prompt.length > 5000) return@launchGenerate "Слишком длинный промпт"
        if (prompt.isEmpty() && !model.promptOptional) return@launchGenerate "Введите описание"
        val references = s.imagePhotos.mapNotNull { it.url }
        // Every attached photo needs an uploaded url. Example: two photos with one url still
        // missing gives 1 != 2 and an error.
        if (s.imagePhotos.isNotEmpty() && references.size != s.imagePhotos.size) return@launchGenerate "Фото ещё не загружено"
        // The sent inputs are parked before the request. attachPending keys them by job id only
        // when the server returns a job.
        pendingKeep = KeptSubmission(images = s.imagePhotos.mapNotNull { f -> f.url?.let { f.id to it } })
        // A blank resolution falls back to "1K".
        val resolution = s.imageResolution.ifBlank { "1K" }
        applyJobResult(remote { requestImage(this, prompt, model, s, resolution, references) })
        // null is returned even when the request failed, because applyJobResult has already set
        // formError.
        null
    }

    // Background removal.
    fun generateCutout() = launchGenerate {
        // Checks run in order: catalog, cutout model, photo, uploaded url and caption length. The
        // first failing check decides the message.
        val s = _state.value
        val catalog = s.catalog ?: return@launchGenerate "Каталог не загружен"
        val model = cutoutModel(catalog) ?: return@launchGenerate "Модель вырезания недоступна"
        val photo = s.cutoutPhoto ?: return@launchGenerate "Нужно одно фото"
        val url = photo.url ?: return@launchGenerate "Фото ещё не загружено"
        // Parked before the caption check. If that check fails, launchGenerate clears pendingKeep
        // afterwards.
        pendingKeep = KeptSubmission(cutout = photo.id to url)
        val caption = s.cutoutCaption.trim()
        if (caption.length > CUTOUT_PROMPT_MAX) return@launchGenerate "Слишком длинный промпт"
        applyJobResult(remote { requestCutout(this, caption, model, url) })
        null
    }

    /**
     * Validates the prompt, Seedance frames and references and upload progress, parks what was
     * sent, then submits with the aspect ratios and modes the model offers.
     */
    fun generateVideo() = launchGenerate {
        val state = _state.value
        val model = selectedVideoModel(state) ?: return@launchGenerate "Нет модели"
        val prompt = state.videoPrompt.trim()
        if (prompt.isEmpty()) return@launchGenerate "Введите описание"
        // Seedance models use their own promptMax, raised to at least 3. Others allow 4000.
        // Example: promptMax 0 becomes a limit of 3.
        if (prompt.length > (if (model.seedance) model.promptMax.coerceAtLeast(3) else 4000)) {
            return@launchGenerate "Слишком длинный промпт"
        }
        // Seedance also needs at least 3 characters after trimming.
        if (model.seedance && (prompt.length < 3)) return@launchGenerate "Слишком короткое описание"
        // Seedance takes either a frame pair or the reference sets, not both.
        val framesGiven = state.videoFirst != null || state.videoLast != null
        val refsGiven = state.videoRefImages.isNotEmpty() ||
            state.videoRefVideos.isNotEmpty() || state.videoRefAudios.isNotEmpty()
        if (model.seedance && framesGiven && refsGiven) {
            return@launchGenerate "Кадры и референсы вместе не используются"
        }
        if (model.seedance && state.videoLast != null && state.videoFirst == null) {
            return@launchGenerate "Для последнего кадра нужен первый"
        }
        // Seedance checks every frame and reference list for a missing url through
        // seedancePending.
        if (model.seedance && seedancePending(state)) return@launchGenerate "Файл ещё не загружен"
        val photoUrl = state.videoPhoto?.url
        // Other models only check the single video photo, and only when one is attached.
        if (!model.seedance && state.videoPhoto != null && photoUrl.isNullOrBlank()) {
            return@launchGenerate "Фото ещё не загружено"
        }
        // Only files that already have a non-blank URL are kept with the submission.
        pendingKeep = if (model.seedance) {
            // Seedance submissions keep the frames and the three reference lists. Other models
            // keep only the photo. Any entry whose url is null or blank is left out.
            KeptSubmission(
                first = state.videoFirst?.let { r -> r.url?.takeIf { it.isNotBlank() }?.let { r.id to it } },
                last = state.videoLast?.let { r -> r.url?.takeIf { it.isNotBlank() }?.let { r.id to it } },
                refImages = state.videoRefImages.mapNotNull { r -> r.url?.takeIf { it.isNotBlank() }?.let { r.id to it } },
                refVideos = state.videoRefVideos.mapNotNull { r -> r.url?.takeIf { it.isNotBlank() }?.let { r.id to it } },
                refAudios = state.videoRefAudios.mapNotNull { r -> r.url?.takeIf { it.isNotBlank() }?.let { r.id to it } },
            )
        } else {
            KeptSubmission(
                video = state.videoPhoto?.let { r -> r.url?.takeIf { it.isNotBlank() }?.let { r.id to it } },
            )
        }
        // Blank entries are removed. Aspect ratios are sent only when the model supports choosing
        // them.
        val modes = model.supportedModes.orEmpty().filter { it.isNotBlank() }
        val ratios = if (model.supportsAspectRatio) {
            model.supportedAspectRatios.orEmpty().filter { it.isNotBlank() }
        } else {
            emptyList()
        }
        // photoUrl, framesGiven and refsGiven are computed once above and passed as they stood
        // when validated.
        val result = remote {
            requestVideo(this, prompt, model, state, ratios, modes, model.seedance, photoUrl, framesGiven, refsGiven)
        }
        applyJobResult(result)
        null
    }

    /** Re-opens a past generation as a fresh draft in the matching tab, keeping its photos. */
    fun reuse(job: StudioJob) {
        // reuseDraft decides the target tab and fields. A null result leaves the screen untouched.
        val draft = reuseDraft(job, _state.value.catalog) ?: return
        // Each input URL becomes a photo with a fresh local id.
        val photos = draft.inputUrls.map { url ->
            PhotoRef(photoIds.incrementAndGet(), url, url)
        }
        // The reset closes the viewer and ends history selection, and shows a message when the
        // draft's model is gone. The result still goes through reconcile, which replaces
        // unsupported choices.
        _state.update { current ->
            // Every reuse starts from a reset screen and flags a model that is no longer offered.
            val state = current.copy(
                formError = if (draft.modelMissing) "Модель больше недоступна" else null,
                viewerJobId = null,
                viewerImageIndex = 0,
                selectingHistory = false,
                selectedJobIds = emptySet(),
            )
            reconcile(
                when (draft.target) {
                    ReuseTarget.Video -> state.copy(
                        tab = StudioTab.Video,
                        videoPhoto = if (draft.firstFrame.isBlank() && draft.referenceImages.isEmpty()) {
                            photos.firstOrNull()
                        } else {
                            null
                        },
                        videoPrompt = draft.prompt,
                        videoFamilyId = draft.familyId,
                        videoVariantId = draft.versionId,
                        videoModelId = draft.modelId,
                        videoResolution = draft.resolution,
                        videoDuration = draft.duration,
                        videoAspect = draft.aspect,
                        videoMode = draft.videoMode,
                        videoFirst = reusePhotoFromUrl(draft.firstFrame),
                        videoLast = reusePhotoFromUrl(draft.lastFrame),
                        videoRefImages = draft.referenceImages.mapNotNull { reusePhotoFromUrl(it) },
                        videoRefVideos = draft.referenceVideos.mapIndexed { i, u ->
                            ClipRef(photoIds.incrementAndGet(), "Видео", u, draft.referenceVideoLengths.getOrNull(i) ?: 0.0)
                        },
                        videoRefAudios = draft.referenceAudios.map {
                            ClipRef(photoIds.incrementAndGet(), "Аудио", it, 0.0)
                        },
                        videoSound = draft.generateAudio,
                        videoSearch = draft.webSearch,
                    )
                    ReuseTarget.Image -> state.copy(
                        tab = StudioTab.Image,
                        imagePrompt = draft.prompt,
                        imageFamilyId = draft.familyId,
                        imageVersionId = draft.versionId,
                        imageModelId = draft.modelId,
                        imageAspect = draft.aspect,
                        imageResolution = draft.resolution,
                        imageCount = draft.count.coerceIn(1, 4),
                        imagePhotos = photos,
                    )
                    ReuseTarget.Cutout -> state.copy(
                        tab = StudioTab.Cutout,
                        cutoutPhoto = photos.firstOrNull(),
                        cutoutCaption = draft.prompt,
                    )
                }
            )
        }
        // Both tabs are saved because reconcile touches the image and video selections alike,
        // whatever the target.
        rememberImage(_state.value)
        rememberVideo(_state.value)
    }

    // Only http(s) addresses can be reused as a photo reference.
    private fun reusePhotoFromUrl(s: String): PhotoRef? {
        // Blank strings and non-http(s) values give null, which leaves that slot empty. Accepted
        // addresses serve as both preview and url.
        val u = s.trim()
        if (!u.startsWith("http://") && !u.startsWith("https://")) return null
        return PhotoRef(photoIds.incrementAndGet(), u, u)
    }

    /**
     * Negative indexes are raised to 0. The token bump lets the UI react even when the same job is
     * opened again.
     */
    fun openViewer(jobId: String, index: Int = 0) = _state.update {
        it.copy(
            viewerJobId = jobId,
            viewerImageIndex = index.coerceAtLeast(0),
            viewerToken = it.viewerToken + 1,
            selectingHistory = false,
            selectedJobIds = emptySet(),
            historyDeleteError = null,
            saveNotice = null,
        )
    }

    /**
     * Does nothing when no viewer is open. An unchanged job and index return the same state, so
     * nothing is emitted.
     */
    fun focusViewer(id: String, imageIndex: Int) = _state.update { state ->
        if (state.viewerJobId == null) return@update state
        val index = imageIndex.coerceAtLeast(0)
        if (state.viewerJobId == id && state.viewerImageIndex == index) state
        else state.copy(viewerJobId = id, viewerImageIndex = index, saveNotice = null)
    }

    fun closeViewer() = _state.update {
        it.copy(viewerJobId = null, viewerImageIndex = 0, saveNotice = null)
    }

    /**
     * Long-press entry into selection. Unknown ids and jobs still running are ignored. The viewer
     * is closed and the id joins the selection.
     */
    fun beginHistorySelection(id: String) = _state.update { state ->
        val job = state.jobs.find { it.id == id } ?: return@update state
        if (job.isActive) state
        else state.copy(
            viewerJobId = null,
            viewerImageIndex = 0,
            selectingHistory = true,
            selectedJobIds = state.selectedJobIds + id,
            historyDeleteError = null,
        )
    }

    /**
     * Works only in selection mode. It flips the id in or out, skipping unknown ids and active
     * jobs.
     */
    fun toggleHistorySelection(id: String) = _state.update { state ->
        if (!state.selectingHistory) return@update state
        val job = state.jobs.find { it.id == id } ?: return@update state
        if (job.isActive) return@update state
        val next = if (state.selectedJobIds.contains(id)) state.selectedJobIds - id else state.selectedJobIds + id
        state.copy(selectedJobIds = next, historyDeleteError = null)
    }

    fun cancelHistorySelection() = _state.update {
        it.copy(selectingHistory = false, selectedJobIds = emptySet(), historyDeleteError = null)
    }

    /**
     * Nothing happens with an empty selection or while a delete is running. The ids are copied
     * before launching, so later selection changes do not alter the request.
     */
    fun deleteSelectedHistory() {
        val ids = _state.value.selectedJobIds.toList()
        if (ids.isEmpty() || _state.value.historyDeleting) return
        viewModelScope.launch {
            _state.update { it.copy(historyDeleting = true, historyDeleteError = null) }
            when (val result = remote { deleteHistoryJobs(ids) }) {
                is Remote.Ok -> {
                    // A response that is not successful keeps the selection and shows the server
                    // error, or a default when the error is blank.
                    if (!result.value.success) {
                        _state.update {
                            it.copy(
                                historyDeleting = false,
                                historyDeleteError = result.value.error?.takeUnless { error -> error.isBlank() } ?: "Не удалось удалить",
                            )
                        }
                        return@launch
                    }
                    // Removed ids leave the list. Busy ids stay selected, and selection mode stays
                    // on only if some remain.
                    val removedIds = (result.value.removed ?: emptyList()).toSet()
                    val blockedIds = (result.value.busy ?: emptyList()).toSet()
                    // Jobs that are still running stay selected so the user can retry later.
                    _state.update { state ->
                        state.copy(
                            jobs = state.jobs.filterNot { it.id in removedIds },
                            selectingHistory = blockedIds.isNotEmpty(),
                            selectedJobIds = blockedIds,
                            historyDeleting = false,
                            viewerJobId = if (state.viewerJobId in removedIds) null else state.viewerJobId,
                            viewerImageIndex = if (state.viewerJobId in removedIds) 0 else state.viewerImageIndex,
                            historyDeleteError = if (blockedIds.isNotEmpty()) "Дождитесь окончания" else null,
                        )
                    }
                    // The set of active jobs may have changed, so the JobAlerts watch is updated.
                    watchFinishedJobs()
                }
                is Remote.Fail -> {
                    // A 401 or a blocked message drops the session through rejectStudio. Only the
                    // deleting flag is cleared here.
                    if (result.code == 401 || isBlockedMessage(result.message)) {
                        rejectStudio(result, wallet = false)
                        _state.update { it.copy(historyDeleting = false) }
                    } else {
                        // A 403 mentioning CSRF refreshes the token through rejectStudio. That
                        // call sets formError, which is cleared again here so the message shows
                        // only as historyDeleteError.
                        val csrf = result.code == 403 && result.message.contains("CSRF", ignoreCase = true)
                        if (csrf) rejectStudio(result, wallet = false)
                        _state.update {
                            it.copy(
                                historyDeleting = false,
                                formError = if (csrf) null else it.formError,
                                historyDeleteError = result.message.ifBlank { "Не удалось удалить" },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Saving and sharing share one download path in transfer and differ only in the last step.
     */
    fun saveCurrent(url: String) = transfer(url, share = false)

    fun shareCurrent(url: String) = transfer(url, share = true)

    // Keeps at most five integer digits and two decimals, or seven digits without a separator.
    fun setWalletAmount(raw: String) {
        // Commas become dots and everything but digits and dots is dropped. Example: "1 234,567"
        // gives "1234.567", then "1234.56". "12345678" gives "1234567". "1.2.3" gives "1.23".
        val clean = raw.replace(',', '.').filter { it.isDigit() || it == '.' }
        val trimmed = if (clean.contains('.')) {
            val whole = clean.substringBefore('.').take(5)
            val fraction = clean.substringAfter('.').filter { it.isDigit() }.take(2)
            "$whole.$fraction"
        } else {
            clean.take(7)
        }
        _state.update { it.copy(walletAmount = trimmed) }
    }

    fun openTopup() = _state.update { it.copy(tab = StudioTab.Wallet) }

    /**
     * Ignored while a top-up is being created. The amount must parse and lie in 10..15000. "9.99"
     * and "." are rejected, "10" is accepted.
     */
    fun startTopup() {
        if (_state.value.walletBusy) return
        val amount = _state.value.walletAmount.toDoubleOrNull()
        // Only amounts from 10 to 15000 inclusive reach the network. Text that does not parse, or
        // falls outside that range, only sets walletMessage.
        if (amount == null || amount < 10 || amount > 15000) {
            _state.update {
                it.copy(
                    walletMessage = "Некорректная сумма",
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(walletBusy = true, walletMessage = null) }
            when (val response = remote { TopupCall(this@StudioViewModel, amount).call() }) {
                is Remote.Ok -> {
                    val payment = response.value.payment
                    val latestLabel = payment?.label.orEmpty()
                    val paymentUrl = payment?.paymentUrl.orEmpty()
                    // A payment is accepted only when the response succeeded and carries both a
                    // label and a payment URL.
                    if (response.value.success && latestLabel.isNotBlank() && paymentUrl.isNotBlank()) {
                        // The label is saved, so ensureTopupPoll can follow it across restarts
                        // until it is credited or no longer pending.
                        prefs.edit().putString("pending_topup", latestLabel).apply()
                        _state.update {
                            it.copy(
                                walletBusy = false,
                            )
                        }
                        // The payment page opens outside the app (external = true), then checks on
                        // the label begin if the wallet is visible.
                        _openUrl.value = OpenRequest(paymentUrl, external = true)
                        ensureTopupPoll()
                    } else {
                        _state.update {
                            it.copy(
                                walletBusy = false,
                                walletMessage = response.value.error ?: "Не удалось создать платёж",
                            )
                        }
                    }
                }
                is Remote.Fail -> {
                    // When rejectStudio handled the failure, it has already set its own wallet
                    // message, so the raw message is not shown on top.
                    if (!rejectStudio(response, wallet = true)) {
                        _state.update {
                            it.copy(
                                walletMessage = response.message,
                            )
                        }
                    }
                    _state.update { it.copy(walletBusy = false) }
                }
            }
        }
    }

    /**
     * Showing the wallet starts top-up polling only in the foreground with a session. Hiding it
     * cancels the loop.
     */
    fun setWalletVisible(visible: Boolean) {
        walletVisible = visible
        if (visible && foreground && _state.value.loggedIn) {
            ensureTopupPoll()
        } else if (!visible) {
            topupJob?.cancel()
        }
    }

    /**
     * Rebuilds the last choices from prefs. Count is clamped to 1..4 and the aspect defaults to
     * "1:1". These values stay unchecked until reconcile runs with a loaded catalog.
     */
    private fun initialState(): StudioUiState = StudioUiState(
        imageCount = prefs.getInt("image_count", 1).coerceIn(1, 4),
        hostField = prefs.getString("typed_host", "") ?: "",
        imageFamilyId = prefs.getString("image_family", "") ?: "",
        imageVersionId = prefs.getString("image_version", "") ?: "",
        imageModelId = prefs.getString("image_model", "") ?: "",
        imageAspect = (prefs.getString("image_aspect", "") ?: "").ifBlank { "1:1" },
        imageResolution = prefs.getString("image_resolution", "") ?: "",
        videoFamilyId = prefs.getString("video_family", "") ?: "",
        videoVariantId = prefs.getString("video_variant", "") ?: "",
        videoModelId = prefs.getString("video_model", "") ?: "",
        videoResolution = prefs.getString("video_resolution", "") ?: "",
        videoDuration = prefs.getString("video_duration", "") ?: "",
        videoAspect = prefs.getString("video_aspect", "") ?: "",
        videoMode = prefs.getString("video_mode", "") ?: "",
        appVersion = packageVersion(),
        siteOrigin = parseSiteOrigin(prefs.getString("last_origin", "") ?: "")
            ?: SITE_ORIGIN_DEFAULT,
        notifyReady = JobAlerts.enabled(prefs),
    )

    // Booting is cleared whatever the outcome, including on failure.
    private suspend fun boot() { try { val start=_state.value.hostField.ifBlank { activeOrigin }; val found=connectOrigin(start); if(found==null){_state.update{it.copy(booting=false,loggedIn=false,authError="Нет сети")} } else { rememberOrigin(found); when(val session=remote{api().session()}){ is Remote.Ok->{ session.value.csrfToken?.let{http.csrfStore.save(it)}; applyAccount(session.value); if(!session.value.authenticated)finishBootLoggedOut(null) else enterApp()}; is Remote.Fail->{ if(isBlockedMessage(session.message)) dropLocalSession(displayBlocked(session.message)) else finishBootLoggedOut(if(session.code==0)"Нет сети" else null)}}; checkForAppUpdate() } } finally { _state.update{if(it.booting)it.copy(booting=false)else it} } }
    /**
     * parseStudioAuthCallback checks the link against the stored nonce and request. A mismatch
     * shows an error only when signed out, so a stray link never disturbs a live session. A match
     * sends the code to claim.
     */
    private suspend fun claim(uri:String) { val parts=parseStudioAuthCallback(uri,prefs.getString("pending_nonce","") ?: "",prefs.getString("pending_request","") ?: "") ?: run { if(!_state.value.loggedIn)_state.update{it.copy(booting=false,authError="Вход не подтверждён",authBusy=false)}; return }; _state.update{it.copy(authError=null,authBusy=true)}; finishClaim(remote{api().claim(AuthClaimRequest(parts.code,deviceId(),parts.nonce,parts.requestId))}) }
    /**
     * A blocked error drops the session. An authenticated reply deletes the stored nonce pair and
     * enters the app. Other outcomes release the lock when already signed in, or end boot with
     * authFailText when signed out.
     */
    private suspend fun finishClaim(result:Remote<SessionResponse>) { when(result){ is Remote.Ok->{result.value.csrfToken?.let{http.csrfStore.save(it)}; applyAccount(result.value); val error=result.value.error.orEmpty(); if(isBlockedMessage(error)) dropLocalSession(displayBlocked(error)) else if(result.value.authenticated){prefs.edit().remove("pending_nonce").remove("pending_request").apply(); enterApp()} else if(_state.value.loggedIn)_state.update{it.copy(authBusy=false)} else _state.update{it.copy(booting=false,authError=authFailText(result.value.error),authBusy=false)}}; is Remote.Fail->{ if(isBlockedMessage(result.message))dropLocalSession(displayBlocked(result.message)) else if(_state.value.loggedIn)_state.update{it.copy(authBusy=false)} else _state.update{it.copy(booting=false,authError=authFailText(result.message),authBusy=false)}}} }

    /**
     * Maps a blank message and the four token and binding error codes to one generic text. Any
     * other message is shown as sent.
     */
    private fun authFailText(message: String?): String {
        val msg = message?.trim().orEmpty()
        val bad = msg.isBlank() ||
            msg.equals("invalid_token", ignoreCase = true) ||
            msg.equals("invalid_provider", ignoreCase = true) ||
            msg.equals("missing_token", ignoreCase = true) ||
            msg.equals("missing_binding", ignoreCase = true)
        return if (bad) "Вход не подтверждён" else msg
    }

    /**
     * loggedIn is set first, because reloadCore and consumePendingJob both return early without
     * it. Push sync runs in its own coroutine, so it does not hold up the caller, which usually
     * holds sessionGate.
     */
    private suspend fun enterApp() =
        _state.update { it.copy(booting = false, loggedIn = true, authError = null, authBusy = false) }
            .also { reloadCore(); consumePendingJob(); if (foreground && _state.value.loggedIn) startPolling(); viewModelScope.launch { StudioPush.sync(getApplication(), api()) } }

    /**
     * Ends boot as signed out, with an optional error shown on the sign-in screen.
     */
    private fun finishBootLoggedOut(message: String?) {
        _state.update { it.copy(booting = false, loggedIn = false, authError = message, authBusy = false) }
    }

    // Fetches the catalog, the account and the job list; stops early when a failure is rejected.
    private suspend fun reloadCore() {
        // The three calls run one after another. If any failure is handled by rejectStudio, the
        // session is gone and nothing is applied.
        if (!_state.value.loggedIn) return
        val catalogResult = remote { api().catalog() }
        if (catalogResult is Remote.Fail && rejectStudio(catalogResult, wallet = false)) return
        val meResult = remote { api().me() }
        if (meResult is Remote.Fail && rejectStudio(meResult, wallet = false)) return
        val jobsResult = remote { api().jobs(30) }
        if (jobsResult is Remote.Fail && rejectStudio(jobsResult, wallet = false)) return
        // The job list before the update is kept so noteFinished can compare it with the merged
        // list.
        val before = _state.value.jobs
        _state.update { state ->
            var next = state
            if (catalogResult is Remote.Ok) {
                // A catalog reply that is not successful keeps the old catalog and shows its
                // error, or a default text.
                next = if (catalogResult.value.success) {
                    reconcile(next.copy(catalog = catalogResult.value, catalogError = null))
                } else {
                    next.copy(catalogError = catalogResult.value.error ?: "Раздел выключен")
                }
            } else if (catalogResult is Remote.Fail) {
                next = next.copy(catalogError = catalogResult.message)
            }
            // Balance, free counts and transactions change only on a successful reply. A failure
            // reports its message only when no catalog error is already shown.
            if (meResult is Remote.Ok && meResult.value.success) {
                next = next.copy(
                    balance = meResult.value.balance,
                    freeUsed = meResult.value.freeGenerations.orEmpty(),
                    transactions = meResult.value.transactions.orEmpty(),
                )
            } else if (meResult is Remote.Fail) {
                next = next.copy(catalogError = next.catalogError ?: meResult.message)
            }
            if (jobsResult is Remote.Ok && jobsResult.value.success) {
                val list = mergeJobList(
                    next.jobs,
                    jobsResult.value.jobs.orEmpty(),
                )
                // withKept runs over the whole merged list, so any finished job with parked inputs
                // gets its durable links.
                next = withKept(next.copy(jobs = list), list)
            }
            next
        }
        noteFinished(before, _state.value.jobs)
        // Reconciliation with a fresh catalog may change the choices, so both tabs are saved
        // again.
        rememberImage(_state.value)
        rememberVideo(_state.value)
    }

    /**
     * Refreshes only the latest 30 jobs. A 503 shows its message as catalogError. Polling and,
     * with the wallet open, top-up checks resume afterwards.
     */
    internal suspend fun refreshForeground() {
        if (!_state.value.loggedIn) return
        when (val jobs = remote { api().jobs(30) }) {
            is Remote.Ok -> if (jobs.value.success) {
                val before = _state.value.jobs
                val merged = mergeJobList(before, jobs.value.jobs.orEmpty())
                _state.update { withKept(it.copy(jobs = merged), merged) }
                noteFinished(before, merged)
            }
            is Remote.Fail -> {
                if (rejectStudio(jobs, wallet = false)) return
                if (jobs.code == 503) {
                    _state.update { it.copy(catalogError = jobs.message) }
                }
            }
        }
        if (foreground && _state.value.loggedIn) {
            startPolling()
            if (walletVisible) ensureTopupPoll()
        }
    }

    /**
     * Опрашиваем статус всех активных job'ов; при сетевых/серверных ошибках интервал
     * удваивается (до 30 с), иначе снова 3 с. Заодно обновляем баланс.
     */
    private fun startPolling() {
        // Does nothing when no job is active or the app is in the background. The ids are
        // recomputed on every round, so jobs that finish drop out and the loop ends when none
        // remain.
        pollJob?.cancel()
        val active = _state.value.jobs.filter { it.isActive }
        if (active.isEmpty() || !foreground) return
        pollJob = viewModelScope.launch {
            var delayMs = 3_000L
            while (foreground && _state.value.loggedIn) {
                val ids = _state.value.jobs.filter { it.isActive }.mapNotNull { it.id }.distinct()
                if (ids.isEmpty()) break
                var hadError = false
                for (id in ids) {
                    // Checked between requests, so going to the background stops the round early.
                    if (!foreground) return@launch
                    when (val res = remote { PollJobCall(this@StudioViewModel, id).call() }) {
                        is Remote.Ok -> {
                            val job = res.value.job
                            if (job != null) {
                                val before = _state.value.jobs
                                val merged = upsert(before, job)
                                // withKept is applied to this one job, so its inputs get durable
                                // links as soon as it finishes.
                                _state.update { withKept(it.copy(jobs = merged), listOf(job)) }
                                noteFinished(before, merged)
                            }
                            res.value.balance?.let { bal ->
                                _state.update { it.copy(balance = bal) }
                            }
                        }
                        is Remote.Fail -> {
                            if (rejectStudio(res, wallet = false)) return@launch
                            // Network failures (code 0), 429 and 5xx count as errors for back-off.
                            // Other failures are skipped without slowing down.
                            if (res.code == 429 || res.code >= 500 || res.code == 0) {
                                hadError = true
                            }
                            if (res.code == 503 || res.message.contains("CSRF", ignoreCase = true)) {
                                _state.update {
                                    it.copy(catalogError = res.message)
                                }
                            }
                        }
                    }
                }
                // Back-off after a full round: 3 s, then 6, 12, 24 and 30 s at most. One clean
                // round resets it to 3 s.
                delayMs = if (hadError) (delayMs * 2L).coerceAtMost(30_000L) else 3_000L
                delay(delayMs)
            }
        }
    }

    // Runs a generation request once pending uploads finish; the block returns an error message or null.
    private fun launchGenerate(block: suspend () -> String?) {
        // Returns silently while a submission is running or MAX_ACTIVE_JOBS jobs are active.
        if (_state.value.submitting) return
        // A full queue of active jobs also returns silently. The UI is expected to show that limit
        // itself.
        if (_state.value.jobs.count { it.isActive } >= MAX_ACTIVE_JOBS) return

        viewModelScope.launch {
            // Both flags are reset before waiting, so a failure from an earlier submission cannot
            // block this one.
            uploadBroken = false
            pendingKeep = null
            _state.update { it.copy(submitting = true, formError = null, offerTopup = false) }

            // Checks every 40 ms until all uploads have finished, so every url the block reads is
            // final.
            while (uploads.get() > 0) delay(40)
            // A failed upload, or a session lost while waiting, ends the submission without
            // sending anything.
            if (uploadBroken || !_state.value.loggedIn) {
                _state.update { it.copy(submitting = false) }
                return@launch
            }

            // An exception's message becomes the form error, with the network text when it has
            // none.
            val failure = try { block() } catch (e: Exception) { e.message ?: "Нет сети" }
            // Cleared after the block in every case, so inputs parked for a request that never
            // produced a job cannot attach to a later one.
            pendingKeep = null
            if (failure != null) _state.update { it.copy(formError = failure) }
            _state.update { it.copy(submitting = false) }
        }
    }

    private suspend fun applyJobResult(remote: Remote<JobResponse>) {
        when (remote) {
            is Remote.Ok -> {
                val resp = remote.value
                val job = resp.job
                if (resp.success && job != null) {
                    // Must run before pendingKeep is cleared elsewhere. It moves the parked inputs
                    // under the new job's id.
                    attachPending(job)
                    val before = _state.value.jobs
                    val next = upsert(before, job)
                    _state.update {
                        withKept(
                            it.copy(
                                balance = resp.balance ?: it.balance,
                                jobs = next,
                                formError = null,
                                offerTopup = false,
                                askNotifyPermission = it.askNotifyPermission || JobAlerts.shouldAsk(getApplication(), prefs),
                            ),
                            listOf(job),
                        )
                    }
                    noteFinished(before, next)
                    // The new job is active, so polling is (re)started to follow it while the app
                    // is in view.
                    if (foreground) startPolling()
                } else {
                    pendingKeep = null
                    // publicMessage filters the server error. A blank result falls back to a
                    // default text.
                    val msg = publicMessage(resp.error).ifBlank { "Не удалось создать задачу" }
                    _state.update { it.copy(formError = msg) }
                }
            }
            is Remote.Fail -> {
                pendingKeep = null
                // HTTP 402 sets offerTopup as well as the message.
                if (remote.code == 402) {
                    // 402 sets offerTopup and shows the server message. It is not passed to
                    // rejectStudio.
                    _state.update { it.copy(offerTopup = true, formError = remote.message) }
                } else if (!rejectStudio(remote, wallet = false)) {
                    _state.update { it.copy(formError = remote.message) }
                }
            }
        }
    }

    // Record an attachment now (local uri), assign its url later; fails cleanly on a bad link.
    private fun enqueuePhoto(uri: Uri, insert: (Long, String) -> Unit) {
        // The slot is inserted right away with a local id and the local URI as preview, and the
        // selections are saved. The upload then runs in its own coroutine.
        val id = photoIds.incrementAndGet()
        insert(id, uri.toString())
        rememberImage(_state.value)
        rememberVideo(_state.value)
        viewModelScope.launch {
            uploads.incrementAndGet()
            _state.update { it.copy(uploading = true) }
            try {
                val url = uploadFile(uri)
                // A failed upload removes the placeholder and sets uploadBroken, so a generate
                // that is waiting aborts instead of sending a partial set.
                if (url == null) { uploadBroken = true; dropPhoto(id) } else assignPhoto(id, url)
            } finally {
                if (uploads.decrementAndGet() == 0) {
                    _state.update { it.copy(uploading = false) }
                }
            }
        }
    }

    /**
     * Images are uploaded with kind "image". Only the returned url is used.
     */
    private suspend fun uploadFile(uri: Uri) = uploadMedia(uri, "image")?.url

    /**
     * Copies the picked content to a file off the main thread, checks size limits for clips,
     * uploads it as multipart and returns url, duration and the kind reported by the server, or
     * null after setting formError.
     */
    private suspend fun uploadMedia(uri: Uri, kind: String): Uploaded? {
        val context = getApplication<Application>()
        val mime = context.contentResolver.getType(uri).orEmpty()
        val file: File = try {
            withContext(Dispatchers.IO) {
                UploadFileCall(kind, context, uri, this@StudioViewModel, mime).call()
            }
        } catch (e: Exception) {
            _state.update { it.copy(formError = e.message ?: "Файл не открылся") }
            return null
        }
        // Size limits apply to audio and video only; images are not capped here.
        val maxBytes = when (kind) {
            "audio" -> 15L * 1024 * 1024
            "video" -> 24L * 1024 * 1024
            else -> 0L
        }
        if (maxBytes > 0 && file.length() > maxBytes) {
            file.delete()
            _state.update { it.copy(formError = "Файл слишком большой") }
            return null
        }
        // Images go in the "image" part. Audio and video go in "file".
        val fieldName = if (kind == "image") "image" else "file"
        // Image types follow the file extension: "PNG" lowers to png, and anything unknown such as
        // "heic" is sent as JPEG. Clips use the resolver's type, or default by kind.
        val contentType = when {
            kind == "image" -> when (file.extension.lowercase()) {
                "gif" -> "image/gif"
                "png" -> "image/png"
                "webp" -> "image/webp"
                else -> "image/jpeg"
            }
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
                // A success without a url counts as failure.
                if (!result.value.success || url.isBlank()) {
                    _state.update { it.copy(formError = result.value.error ?: "Не удалось загрузить") }
                    null
                } else Uploaded(url, result.value.durationSeconds ?: 0.0, result.value.kind.orEmpty())
            }
            is Remote.Fail -> {
                // rejectStudio may already have dropped the session or set a CSRF message, in
                // which case nothing more is shown.
                if (!rejectStudio(result, false)) _state.update { it.copy(formError = result.message) }
                null
            }
        }
    }

    /**
     * Chooses the extension from the MIME type, checked in order. "video/quicktime" gives mov,
     * "video/x-matroska" gives mkv and "audio/x-wav" gives wav. Other audio gives mp3, other video
     * gives mp4.
     */
    internal fun clipFileName(kind: String, mime: String): String {
        val ext = when {
            mime.contains("quicktime") -> "mov"
            mime.contains("matroska") || mime.contains("mkv") -> "mkv"
            mime.contains("wav") -> "wav"
            mime.contains("aac") -> "aac"
            mime.contains("ogg") -> "ogg"
            kind == "audio" -> "mp3"
            else -> "mp4"
        }
        // The current time in milliseconds keeps names distinct between picks.
        return "clip-${System.currentTimeMillis()}.$ext"
    }

    /**
     * Inserts a placeholder clip, uploads the media, then fills in the placeholder
     * or drops it when the upload failed or came back as the wrong kind.
     */
    private fun enqueueClip(uri: Uri, kind: String, insert: (ClipRef) -> Unit) {
        // Same pattern as enqueuePhoto, but the placeholder is a ClipRef labelled by kind and
        // there is no save step.
        val id = photoIds.incrementAndGet()
        insert(ClipRef(id, if (kind == "audio") "Аудио" else "Видео"))
        viewModelScope.launch {
            uploads.incrementAndGet()
            _state.update { it.copy(uploading = true) }
            try {
                val uploaded = uploadMedia(uri, kind)
                when {
                    uploaded == null -> {
                        uploadBroken = true
                        dropPhoto(id)
                    }
                    // A blank server kind is accepted. A different kind, such as video for an
                    // audio slot, drops the clip and shows which type is needed.
                    uploaded.kind.isNotBlank() && uploaded.kind != kind -> {
                        _state.update {
                            it.copy(
                                formError = if (kind == "audio") "Нужен аудиофайл" else "Нужен видеофайл",
                            )
                        }
                        dropPhoto(id)
                    }
                    else -> assignClip(id, uploaded.url, uploaded.seconds)
                }
            } finally {
                if (uploads.decrementAndGet() == 0) {
                    _state.update {
                        it.copy(uploading = false)
                    }
                }
            }
        }
    }

    /**
     * Every photo slot is scanned, because the id is unique and only the matching slot changes.
     * reconcile then runs, since a now-uploaded photo may affect the model's input rules.
     */
    private fun assignPhoto(id: Long, url: String) {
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

    /**
     * Fills url and duration in whichever clip list holds the id. No reconcile is needed for
     * clips.
     */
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
     * Removes the id from every slot. A last frame also goes when the dropped id was the first
     * frame, the same rule removeSeedanceFirst follows.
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

    /**
     * Needs a saved label, a visible wallet, the foreground and a session. Otherwise any loop is
     * cancelled. A loop that is already active is left running.
     */
    private fun ensureTopupPoll() {
        val label = prefs.getString("pending_topup", "").orEmpty()
        if (label.isBlank() || !walletVisible || !foreground || !_state.value.loggedIn) {
            topupJob?.cancel(); return
        }
        if (topupJob?.isActive == true) return
        topupJob = viewModelScope.launch {
            // Starts at 4 s and doubles on retryable errors: 8, 16, then at most 30 s. Any good
            // reply resets it to 4 s.
            var interval = 4_000L
            while (foreground && walletVisible && _state.value.loggedIn) {
                val currentLabel = prefs.getString("pending_topup", "").orEmpty()
                if (currentLabel.isBlank()) break
                when (val result = remote { checkTopup(this@StudioViewModel, currentLabel) }) {
                    is Remote.Ok -> {
                        interval = 4_000L
                        val data = result.value
                        if (data.balance != null) _state.update { it.copy(balance = data.balance) }
                        val payment = data.payments.orEmpty().firstOrNull { it.label == currentLabel }
                        // Credited when the label appears in the credited list or its payment has
                        // status "paid". The label is then deleted and the account reloaded.
                        val credited = data.credited.orEmpty().any { it.label == currentLabel } || payment?.status == "paid"
                        if (credited) {
                            prefs.edit().remove("pending_topup").apply()
                            _state.update { it.copy(balance = data.balance ?: it.balance, walletMessage = "Зачислено") }
                            reloadMe()
                            break
                        }
                        // Any status other than "pending", including no matching payment, ends
                        // polling and forgets the label.
                        if (payment?.status != "pending") {
                            prefs.edit().remove("pending_topup").apply(); break
                        }
                    }
                    is Remote.Fail -> {
                        // Other failures show their message and stop, so a rejected label is not
                        // retried forever.
                        if (rejectStudio(result, true)) break
                        // Network errors, rate limits and server errors are retried with a growing delay
                        if (result.code == 0 || result.code == 429 || result.code >= 500) {
                            interval = (interval * 2).coerceAtMost(30_000L)
                        } else {
                            _state.update { it.copy(walletMessage = result.message, walletBusy = false) }; break
                        }
                    }
                }
                delay(interval)
            }
        }
    }

    /**
     * Refreshes only the account fields after a top-up. A failure is passed to rejectStudio with
     * wallet handling.
     */
    private suspend fun reloadMe() {
        when (val result = remote { api().me() }) {
            is Remote.Ok -> if (result.value.success) _state.update {
                it.copy(
                    balance = result.value.balance,
                    freeUsed = result.value.freeGenerations.orEmpty(),
                    transactions = result.value.transactions.orEmpty(),
                )
            }
            is Remote.Fail -> rejectStudio(result, true)
        }
    }

    // Tries each candidate origin in turn and returns the first one that answers.
    private suspend fun connectOrigin(preferred: String): String? {
        // Cached origins are stored one per line. Blank lines are skipped before
        // siteOriginCandidates orders them with the preferred and active origins.
        val cachedOrigins = prefs.getString("cached_origins", "").orEmpty()
            .lines()
            .filter { it.isNotBlank() }
        val candidates = siteOriginCandidates(preferred, activeOrigin, cachedOrigins)
        for (origin in candidates) {
            // Each probe sets activeOrigin and clears the cache, so api() builds a client for that
            // candidate. When every candidate fails, activeOrigin is left on the last one tried.
            activeOrigin = origin
            cachedApi = null
            when (val settings = remote { api().origins() }) {
                is Remote.Ok -> {
                    val remoteOrigins = settings.value.origins.orEmpty()
                    // A non-empty origin list from the server replaces the cached list for later
                    // connections.
                    if (remoteOrigins.isNotEmpty()) {
                        prefs.edit()
                            .putString("cached_origins", remoteOrigins.joinToString("\n"))
                            .apply()
                    }
                    return origin
                }
                is Remote.Fail -> {
                    // A non-zero code means the server answered, so the origin is reachable.
                    if (settings.code != 0) return origin
                }
            }
        }
        return null
    }

    /**
     * Updates the live origin, the saved last origin and the address shown in settings together.
     */
    private fun rememberOrigin(origin: String) {
        activeOrigin = origin
        prefs.edit().putString("last_origin", origin).apply()
        _state.update { it.copy(siteOrigin = origin) }
    }

    /**
     * Downloads the URL off the main thread. A failure sets saveNotice and stops. Sharing hands
     * the file to shareFile. Saving stores it through SaveToGalleryCall.
     */
    private fun transfer(url: String, share: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(saveNotice = null) }
            val download = withContext(Dispatchers.IO) { DownloadExactCall(this@StudioViewModel, url).call() }
            download.onFailure { error ->
                _state.update {
                    it.copy(
                        saveNotice = error.message ?: "Не удалось скачать",
                    )
                }
                return@launch
            }
            // Cannot throw here, because the failure branch above has already returned.
            val file = download.getOrThrow()
            if (share) {
                runCatching { shareFile(getApplication(), file) }
                    .onFailure { error ->
                        _state.update {
                            it.copy(
                                saveNotice = error.message ?: "Не удалось поделиться",
                            )
                        }
                    }
                return@launch
            }
            // The success value itself becomes the notice. A failure shows its message or a
            // default.
            val saved = withContext(Dispatchers.IO) { SaveToGalleryCall(this@StudioViewModel, file).call() }
            _state.update {
                it.copy(
                    saveNotice = saved.getOrElse { error -> error.message ?: "Не удалось сохранить" },
                )
            }
        }
    }

    private fun cachedOriginMatches(): Boolean = cachedApiOrigin == activeOrigin

    /**
     * A blank value probes the candidates. A typed value is parsed and probed alone. On failure
     * the previous origin is restored. On success the host is saved, the origin remembered, data
     * reloaded when signed in, and updates checked.
     */
    private suspend fun switchSite(raw: String) {
        _state.update { it.copy(hostBusy = true, hostMessage = null) }
        val previousOrigin = activeOrigin
        val candidate = if (raw.isBlank()) {
            connectOrigin("")
        } else {
            val parsed = parseSiteOrigin(raw)
            if (parsed == null) {
                _state.update { it.copy(hostBusy = false, hostMessage = "Не получилось") }
                return
            }
            // The typed origin becomes active only for the probe. The block below undoes it if the
            // host does not answer.
            activeOrigin = parsed
            cachedApi = null
            // Only an unreachable host (code 0) rejects the origin; any other answer means it responds.
            when (val probe = remote { api().origins() }) {
                is Remote.Ok -> parsed
                is Remote.Fail -> if (probe.code == 0) null else parsed
            }
        }
        if (candidate == null) {
            activeOrigin = previousOrigin
            cachedApi = null
            _state.update { it.copy(hostBusy = false, hostMessage = "Не открывается") }
            return
        }
        // A blank value removes the stored host, so a relaunch also uses automatic choice.
        if (raw.isBlank()) {
            prefs.edit().remove("typed_host").apply()
        } else {
            prefs.edit().putString("typed_host", raw.take(300)).apply()
        }
        rememberOrigin(candidate)
        _state.update { it.copy(hostBusy = false, hostField = raw.take(300), hostMessage = null) }
        if (_state.value.loggedIn) reloadCore()
        checkForAppUpdate()
    }

    /**
     * A blank nickname keeps the name already shown.
     */
    private fun applyAccount(response: SessionResponse) {
        val nickname = response.user?.nickname?.trim().orEmpty()
        if (nickname.isNotEmpty()) {
            _state.update { it.copy(accountName = nickname) }
        }
    }

    /**
     * The offer is kept only when isNewerAppFile says the file is newer than this install. The
     * prompt shows when the update is forced or its artifact key differs from the dismissed one.
     */
    private fun applyUpdate(info: AppUpdateInfo) {
        val newer =
            isNewerAppFile(info.available, info.downloadUrl, info.fileUpdatedAt, installedAt())
        val dismissedKey = prefs.getString("dismissed_update", "").orEmpty()
        _state.update {
            it.copy(
                checkingUpdate = false,
                update = if (newer) info else null,
                updatePrompt = newer && (info.force || info.artifactKey != dismissedKey),
            )
        }
    }

    /**
     * Downloads on the IO dispatcher. Success moves the phase to Ready with the file length and
     * path. Failure moves it to Failed, except for cancellation, which is rethrown untouched.
     */
    private suspend fun downloadUpdate(update: AppUpdateInfo) {
        val application = getApplication<Application>()
        val fileName = safeUpdateFileName(update.fileName)
        runCatching {
            withContext(Dispatchers.IO) {
                downloadApk(application, fileName, update)
            }
        }.onSuccess { path ->
            _state.update {
                it.copy(
                    updateDownload = UpdateDownload(
                        UpdatePhase.Ready,
                        File(path).length(),
                        File(path).length(),
                        fileName = fileName,
                        filePath = path,
                    ),
                )
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            _state.update {
                it.copy(
                    updateDownload = UpdateDownload(
                        UpdatePhase.Failed,
                        message = "Не скачалось",
                        fileName = fileName,
                    ),
                )
            }
        }
    }

    /**
     * Text/html and text/plain replies are rejected. Otherwise the first two bytes must be 'P' and
     * 'K', the ZIP signature that APK files carry.
     */
    internal fun looksLikeApk(bytes: ByteArray, size: Int, type: String): Boolean {
        val lowered = type.lowercase()
        if (lowered.contains("text/html") || lowered.contains("text/plain")) return false
        return size >= 2 && bytes[0].toInt().toChar() == 'P' && bytes[1].toInt().toChar() == 'K'
    }

    /**
     * The installed versionName trimmed, or "1.0" when it is missing, blank or unreadable.
     */
    internal fun packageVersion(): String =
        runCatching {
            getApplication<Application>().packageManager
                .getPackageInfo(getApplication<Application>().packageName, 0)
                .versionName
                .orEmpty()
                .trim()
        }.getOrDefault("").ifBlank { "1.0" }

    /**
     * Last install or update time of this package, or 0 when it cannot be read. applyUpdate
     * compares it with the file's time.
     */
    private fun installedAt(): Long =
        runCatching {
            getApplication<Application>().packageManager
                .getPackageInfo(getApplication<Application>().packageName, 0)
                .lastUpdateTime
        }.getOrDefault(0L)

    /**
     * Builds a new API only when there is no cache or the origin has changed since it was built.
     */
    internal fun api(): StudioApi {
        cachedApi?.let { if (cachedOriginMatches()) return it }
        return http.api(activeOrigin).also {
            cachedApiOrigin = activeOrigin
            cachedApi = it
        }
    }

    /**
     * A stored id of at least 16 characters is kept. Otherwise a new 64-character hex id is made
     * from two tokens and saved.
     */
    internal fun deviceId(): String {
        val old = prefs.getString("device_id", "").orEmpty()
        if (old.length >= 16) return old
        val fresh = token() + token()
        prefs.edit().putString("device_id", fresh).apply()
        return fresh
    }

    /**
     * A random UUID without its dashes, so 32 hex characters.
     */
    internal fun token(): String = UUID.randomUUID().toString().replace("-", "")

    /**
     * Handles session, block and CSRF failures from Studio endpoints.
     * Returns true when the failure was handled here.
     */
    private suspend fun rejectStudio(fail: Remote.Fail, wallet: Boolean = false): Boolean {
        // A 401 or a blocked message drops the session. A plain 401 shows the server message.
        // Anything blocked goes through displayBlocked.
        if (fail.code == 401 || isBlockedMessage(fail.message)) {
            dropLocalSession(if (fail.code == 401 && !isBlockedMessage(fail.message)) {
                fail.message
            } else {
                displayBlocked(fail.message)
            })
            return true
        }
        // A CSRF 403 fetches the session again to store a new token. The failed action is not
        // retried. Its message is shown and the wallet or form flags are reset.
        if (fail.code == 403 && fail.message.contains("CSRF", ignoreCase = true)) {
            when (val refreshed = remote { api().session() }) {
                is Remote.Ok -> refreshed.value.csrfToken?.let { http.csrfStore.save(it) }
                is Remote.Fail -> {
                    if (refreshed.code == 401 || isBlockedMessage(refreshed.message)) {
                        dropLocalSession(displayBlocked(refreshed.message))
                        return true
                    }
                }
            }
            // The flag chooses where the message goes: the wallet screen or the generation form.
            if (wallet) _state.update { it.copy(walletBusy = false, walletMessage = fail.message) }
            else _state.update {
                it.copy(submitting = false, formError = fail.message, uploading = false)
            }
            return true
        }
        return false
    }

    /**
     * Stops both loops and background watching, clears cookies, the CSRF token and pending sign-in
     * and top-up keys, and resets account, form, history and wallet state. Model choices, catalog,
     * host and update state stay as they were.
     */
    private fun dropLocalSession(message: String?) {
        pollJob?.cancel()
        topupJob?.cancel()
        JobAlerts.stopWatch(getApplication())
        http.cookieJar.clear()
        http.csrfStore.clear()
        prefs.edit().remove(KEY_TOPUP).remove(KEY_NONCE).remove(KEY_REQUEST).apply()
        _state.update {
            it.copy(
                booting = false,
                loggedIn = false,
                authError = message,
                authBusy = false,
                submitting = false,
                formError = null,
                offerTopup = false,
                freeUsed = emptyMap(),
                imagePrompt = "",
                imagePhotos = emptyList(),
                cutoutCaption = "",
                cutoutPhoto = null,
                viewerJobId = null,
                viewerImageIndex = 0,
                saveNotice = null,
                videoPrompt = "",
                videoPhoto = null,
                videoFirst = null,
                videoLast = null,
                videoRefImages = emptyList(),
                videoRefVideos = emptyList(),
                videoRefAudios = emptyList(),
                videoSound = true,
                videoSearch = false,
                walletBusy = false,
                uploading = false,
                walletMessage = null,
                walletAmount = "",
                transactions = emptyList(),
                accountName = "",
                balance = null,
                jobs = emptyList(),
                selectingHistory = false,
                selectedJobIds = emptySet(),
                historyDeleting = false,
                historyDeleteError = null,
                historyLoadingMore = false,
                historyEnd = false,
                refreshing = false,
                settingsPage = SettingsPage.Hub,
            )
        }
    }

    /** Keep model/family/size selections coherent after the catalog or its source (photo) changes. */
    private fun reconcile(state: StudioUiState): StudioUiState = with(state) {
        // Without a catalog nothing can be checked, so the state is returned unchanged.
        val catalog = catalog ?: return this
        val menu = imageMenu(catalog, imagePhotos.isNotEmpty())
        val choice = pickModelChoice(menu.choices, imageFamilyId, imageVersionId, imageModelId)
        val modelId = choice?.modelId ?: ""
        val model = imageModelsFor(catalog, imagePhotos.isNotEmpty()).firstOrNull { it.id == modelId }
        val sizes = imageSizes(model)
        // An aspect the model does not list becomes the first size it offers.
        val size = imageAspect.takeIf { it in sizes } ?: sizes.first()
        val resolutions = imageResolutions(model, size)
        // A model without resolutions gets an empty value. Otherwise the current value is kept if
        // listed, or the first one is used.
        val resolution = when {
            resolutions.isEmpty() -> ""
            imageResolution in resolutions -> imageResolution
            else -> resolutions.first()
        }
        // Keeps the newest photos up to the model's input limit.
        val imageTrim = imagePhotos.takeLast(maxInputImages(model))

        // The video menu and model list depend on whether a video photo is attached, just as the
        // image menu depends on image photos.
        val videoMenu = videoMenu(
            catalog,
            if (videoPhoto != null) 1 else 0,
        )
        val videoChoice = pickModelChoice(videoMenu.choices, videoFamilyId, videoVariantId, videoModelId)
        val videoModelId = videoChoice?.modelId ?: ""
        val videoModel = videoModelsFor(catalog, videoPhoto != null).firstOrNull { it.id == videoModelId }
        val videoResolutions = videoModel?.supportedResolutions.orEmpty().filter { it.isNotBlank() }
        val videoDurations = videoModel?.supportedDurations.orEmpty().filter { it.isNotBlank() }
        val videoAspects = videoModel?.takeIf { it.supportsAspectRatio }
            ?.supportedAspectRatios.orEmpty().filter { it.isNotBlank() }
        val videoModes = videoModel?.supportedModes.orEmpty().filter { it.isNotBlank() }
        val seedance = videoModel?.seedance == true

        var vPhoto = videoPhoto
        var vFirst = videoFirst
        var vLast = videoLast
        var vImages = videoRefImages
        var vVideos = videoRefVideos
        var vAudios = videoRefAudios
        var vSearch = videoSearch
        // Seedance: a lone photo becomes the first frame; any frame or reference turns search off.
        if (seedance && videoModel != null) {
            val hasRefs = vImages.isNotEmpty() || vVideos.isNotEmpty() || vAudios.isNotEmpty()
            // Example: one photo, no frames, no references, Seedance model: the photo moves into
            // the first-frame slot and videoPhoto becomes null.
            if (vPhoto != null && vFirst == null && vLast == null && !hasRefs) {
                vFirst = vPhoto
                vPhoto = null
            }
            // A last frame without a first frame is dropped.
            if (vFirst == null) vLast = null
            // Reference lists are cut to the model's counts. Negative counts become 0, which
            // empties the list.
            val max = videoModel.referenceImages.coerceAtLeast(0)
            val maxVid = videoModel.referenceVideos.coerceAtLeast(0)
            val maxAud = videoModel.referenceAudios.coerceAtLeast(0)
            vImages = vImages.take(max)
            vVideos = vVideos.take(maxVid)
            vAudios = vAudios.take(maxAud)
            if (vFirst != null || vLast != null ||
                vImages.isNotEmpty() || vVideos.isNotEmpty() || vAudios.isNotEmpty()
            ) {
                vSearch = false
            }
        }

        // Seedance with durationMax > 0: "auto", "default" and "-1" all become "-1". A number
        // within min..max is kept. Anything else becomes "5" if offered, else the first option.
        // Example: range 4..12 and "15" gives "5".
        val videoDuration = when {
            seedance && videoModel != null && videoModel.durationMax > 0 -> {
                val cur = videoDuration.toIntOrNull()
                when {
                    videoDuration == "-1" || videoDuration == "auto" || videoDuration == "default" -> "-1"
                    cur != null && cur in videoModel.durationMin..videoModel.durationMax -> videoDuration
                    else -> videoDurations.firstOrNull { it == "5" } ?: videoDurations.firstOrNull().orEmpty()
                }
            }
            // Other models keep the duration only if it is listed, else use the first listed, or
            // empty.
            videoDuration in videoDurations -> videoDuration
            else -> videoDurations.firstOrNull().orEmpty()
        }

        // Every choice is rewritten from the resolved menu entry, so stale family or version ids
        // become empty strings when nothing matches.
        return copy(
            imageFamilyId = choice?.familyId.orEmpty(),
            imageVersionId = choice?.versionId.orEmpty(),
            imageModelId = modelId,
            imageAspect = size,
            imageResolution = resolution,
            imageCount = imageCount.coerceIn(1, 4),
            imagePhotos = imageTrim,
            videoFamilyId = videoChoice?.familyId.orEmpty(),
            videoVariantId = videoChoice?.versionId.orEmpty(),
            videoModelId = videoModelId,
            videoPhoto = vPhoto,
            videoFirst = vFirst,
            videoLast = vLast,
            videoRefImages = vImages,
            videoRefVideos = vVideos,
            videoRefAudios = vAudios,
            videoSearch = vSearch,
            videoResolution = when {
                videoResolution in videoResolutions -> videoResolution
                else -> videoResolutions.firstOrNull().orEmpty()
            },
            videoDuration = videoDuration,
            videoAspect = when {
                videoAspects.isEmpty() -> ""
                videoAspect in videoAspects -> videoAspect
                else -> videoAspects.first()
            },
            videoMode = when {
                videoModes.isEmpty() -> ""
                videoMode in videoModes -> videoMode
                else -> videoModes.first()
            },
        )
    }

    /** Resolve the currently selected generative model from loaded catalog data. */
    private fun selectedImageModel(state: StudioUiState): ImageModel? {
        // Uses the same photo-dependent model list as reconcile, so the result agrees with the
        // reconciled model id.
        val catalog = state.catalog ?: return null
        return imageModelsFor(catalog, state.imagePhotos.isNotEmpty())
            .firstOrNull { it.id == state.imageModelId }
    }

    /**
     * Unlike reconcile, this searches the text-to-video and image-to-video lists together, whether
     * or not a photo is attached. A blank id gives null.
     */
    private fun selectedVideoModel(state: StudioUiState): VideoModel? {
        val catalog = state.catalog ?: return null
        val id = state.videoModelId
        if (id.isBlank()) return null
        val variants = (catalog.videoT2v ?: emptyList()) + (catalog.videoI2v ?: emptyList())
        return variants.firstOrNull { it.id == id }
    }

    private fun rememberImage(s: StudioUiState) {
        // Nothing is written without a catalog, because the choices have not been reconciled yet
        // and the stored ones must survive until it loads.
        if (s.catalog == null) return
        prefs.edit()
            .putString("image_family", s.imageFamilyId)
            .putString("image_version", s.imageVersionId)
            .putString("image_model", s.imageModelId)
            .putString("image_aspect", s.imageAspect)
            .putString("image_resolution", s.imageResolution)
            .putInt("image_count", s.imageCount)
            .apply()
    }

    private fun rememberVideo(s: StudioUiState) {
        // Same guard as rememberImage, for the seven video choices.
        if (s.catalog == null) return
        prefs.edit()
            .putString("video_family", s.videoFamilyId)
            .putString("video_variant", s.videoVariantId)
            .putString("video_model", s.videoModelId)
            .putString("video_resolution", s.videoResolution)
            .putString("video_duration", s.videoDuration)
            .putString("video_aspect", s.videoAspect)
            .putString("video_mode", s.videoMode)
            .apply()
    }

    /** Send a note for every job that finished since the last look, when alerts are enabled. */
    private fun noteFinished(before: List<StudioJob>, after: List<StudioJob>) {
        // Does nothing when alerts are off. Otherwise each job that newlyFinished reports gets one
        // onFinished call.
        if (!JobAlerts.enabled(prefs)) return
        for (job in newlyFinished(before, after)) {
            JobAlerts.onFinished(getApplication(), job)
        }
    }

    /**
     * Watch the ids of the active jobs while the user is logged in and alerts are enabled;
     * otherwise stop watching.
     */
    private fun watchFinishedJobs() {
        // Called after background switches and deletions, so the watched set follows the active
        // jobs.
        if (_state.value.loggedIn && JobAlerts.enabled(prefs)) {
            JobAlerts.watch(
                getApplication(),
                _state.value.jobs.filter { it.isActive }.mapNotNull { it.id },
            )
        } else {
            JobAlerts.stopWatch(getApplication())
        }
    }

    /** Open the job stored under "open_job" in the History tab, once logged in. */
    private fun consumePendingJob() {
        // The key is removed before openJob runs. Signed in, openJob shows the job and does not
        // store it again.
        val id = prefs.getString("open_job", "").orEmpty()
        if (id.isBlank() || !_state.value.loggedIn) return
        prefs.edit().remove("open_job").apply()
        openJob(id)
    }

    /**
     * Fold a fresh server list into the local one, keeping local jobs whose id is not
     * blank and not yet in the server list.
     */
    private fun mergeJobList(local: List<StudioJob>, incoming: List<StudioJob>): List<StudioJob> {
        // Example: local [a, b, c], server [b, d] gives d, b plus local a and c. Server copies win
        // for shared ids, and local items without an id are dropped.
        val incomingIds = incoming.mapNotNull { it.id }.toSet()
        val localOnly = local.filter { !it.id.isNullOrBlank() && it.id !in incomingIds }
        return sortJobs(incoming + localOnly)
    }

    /** Drop duplicate jobs by id (hash code when there is none), then sort newest first. */
    private fun sortJobs(jobs: List<StudioJob>) =
        jobs.distinctBy { it.id ?: it.hashCode().toString() }
            .sortedWith(CreatedAtDescending())

    /**
     * Key the pending kept inputs by the job's id, keeping at most 40 entries with the
     * oldest dropped first. Nothing happens while the job has no usable id.
     */
    private fun attachPending(job: StudioJob) {
        // Needs both parked inputs and a job id that is not blank. Otherwise the inputs stay
        // parked until launchGenerate clears them.
        val kept = pendingKeep ?: return
        val id = job.id?.takeIf { it.isNotBlank() } ?: return
        // Removing before the insert moves an existing id to the end, the newest position.
        keptInputs.remove(id)
        keptInputs[id] = kept
        // Above 40 entries, the oldest insertions are removed first.
        while (keptInputs.size > 40) {
            val oldest = keptInputs.keys.firstOrNull() ?: break
            keptInputs.remove(oldest)
        }
        pendingKeep = null
    }

    /** Apply kept inputs to every finished job that has them; active jobs are skipped. */
    private fun withKept(s: StudioUiState, jobs: List<StudioJob>): StudioUiState {
        var out = s
        for (j in jobs) {
            // Active jobs are skipped, so links are swapped only once the job has finished.
            if (j.isActive) continue
            val id = j.id ?: continue
            val kept = keptInputs[id] ?: continue
            val (next, remaining) = applyKept(out, kept, j)
            out = next
            // The updated kept submission replaces the old one, so a later pass compares against
            // the newest links.
            keptInputs[id] = remaining
        }
        return out
    }

    /**
     * Swap the durable links of a finished job's inputs into the matching photos and clips
     * on screen. Returns the new state and the kept submission updated with those links.
     */
    private fun applyKept(
        s: StudioUiState,
        kept: KeptSubmission,
        j: StudioJob,
    ): Pair<StudioUiState, KeptSubmission> {
        // Each slot is handled only when the photo or clip on screen still has the id that was
        // sent. Slots changed since sending are left alone.
        var cur = s
        var images = kept.images
        var cutout = kept.cutout
        var video = kept.video
        var first = kept.first
        var last = kept.last
        var refImages = kept.refImages
        var refVideos = kept.refVideos
        var refAudios = kept.refAudios

        // Image inputs are matched with the job's inputUrls by position within the sent list.
        if (images.isNotEmpty()) {
            val (restored, kept2) = rewritePhotos(cur.imagePhotos, images, j.inputUrls.orEmpty())
            cur = cur.copy(imagePhotos = restored)
            images = kept2
        }
        // Cutout and plain video photos use the job's first input URL as the refreshed link.
        cutout?.let { (id, url) ->
            val held = cur.cutoutPhoto
            if (held != null && held.id == id) {
                val (restored, kept2) = keepSlot(held, url, j.inputUrls?.firstOrNull())
                cur = cur.copy(cutoutPhoto = restored)
                cutout = kept2
            }
        }
        video?.let { (id, url) ->
            val held = cur.videoPhoto
            if (held != null && held.id == id) {
                val (restored, kept2) = keepSlot(held, url, j.inputUrls?.firstOrNull())
                cur = cur.copy(videoPhoto = restored)
                video = kept2
            }
        }
        // Frames and reference lists take refreshed links from the job's video options.
        val options = j.videoOptions
        first?.let { (id, url) ->
            val held = cur.videoFirst
            if (held != null && held.id == id) {
                val (restored, kept2) = keepSlot(held, url, options?.firstFrameUrl)
                cur = cur.copy(videoFirst = restored)
                first = kept2
            }
        }
        last?.let { (id, url) ->
            val held = cur.videoLast
            if (held != null && held.id == id) {
                val (restored, kept2) = keepSlot(held, url, options?.lastFrameUrl)
                cur = cur.copy(videoLast = restored)
                last = kept2
            }
        }
        if (refImages.isNotEmpty()) {
            val (restored, kept2) = rewritePhotos(cur.videoRefImages, refImages, options?.referenceImageUrls.orEmpty())
            cur = cur.copy(videoRefImages = restored)
            refImages = kept2
        }

        if (refVideos.isNotEmpty()) {
            val (restored, kept2) = rewriteClips(cur.videoRefVideos, refVideos, options?.referenceVideoUrls.orEmpty())
            cur = cur.copy(videoRefVideos = restored)
            refVideos = kept2
        }
        if (refAudios.isNotEmpty()) {
            val (restored, kept2) = rewriteClips(cur.videoRefAudios, refAudios, options?.referenceAudioUrls.orEmpty())
            cur = cur.copy(videoRefAudios = restored)
            refAudios = kept2
        }

        return cur to kept.copy(
            images = images,
            cutout = cutout,
            video = video,
            first = first,
            last = last,
            refImages = refImages,
            refVideos = refVideos,
            refAudios = refAudios,
        )
    }

    /**
     * Swap a slot's photo for its durable link. Returns the photo to show and the pair to
     * keep: the new URL when it differs from the current one, otherwise what was sent.
     */
    private fun keepSlot(current: PhotoRef, sent: String, refreshed: String?): Pair<PhotoRef, Pair<Long, String>> {
        // keepDurableLink picks the url and preview to show from the current link, the sent URL
        // and the refreshed one.
        val swap = keepDurableLink(KeptLink(current.url, current.preview), sent, refreshed)
        val restored = current.copy(preview = swap.preview, url = swap.url)
        // A new non-blank url that differs from the current one is kept. Otherwise the sent URL
        // stays recorded.
        val keep = swap.url?.takeIf { it.isNotBlank() && it != current.url }
        return restored to if (keep != null) current.id to keep else current.id to sent
    }

    // Photos are matched to what was sent by id and get their durable links swapped in.
    private fun rewritePhotos(
        current: List<PhotoRef>,
        sent: List<Pair<Long, String>>,
        refreshed: List<String>,
    ): Pair<List<PhotoRef>, List<Pair<Long, String>>> {
        // Maps each sent id to its index. The refreshed list is read at that same index, so its
        // order must follow the sent order.
        val slotOf = sent.withIndex().associate { (i, p) -> p.first to i }
        val pairs = sent.toMutableList()
        val restored = current.map { photo ->
            val i = slotOf[photo.id] ?: return@map photo
            val swap = keepDurableLink(
                KeptLink(photo.url, photo.preview),
                sent[i].second, refreshed.getOrNull(i),
            )
            swap.url?.takeIf { it.isNotBlank() && it != photo.url }?.let { pairs[i] = photo.id to it }
            // A new copy is made only when the url or preview actually changes.
            if (swap.url != photo.url || swap.preview != photo.preview) {
                photo.copy(preview = swap.preview, url = swap.url)
            } else photo
        }
        return restored to pairs
    }

    /** Match clips and audio to what was sent by id and swap in their durable URLs. */
    private fun rewriteClips(
        current: List<ClipRef>,
        sent: List<Pair<Long, String>>,
        refreshed: List<String>,
    ): Pair<List<ClipRef>, List<Pair<Long, String>>> {
        // Same index matching as rewritePhotos, but only the url changes, through keepDurableUrl.
        val slotOf = sent.withIndex().associate { (i, p) -> p.first to i }
        val pairs = sent.toMutableList()
        val restored = current.map { clip ->
            val i = slotOf[clip.id] ?: return@map clip
            val url = keepDurableUrl(
                clip.url,
                sent[i].second, refreshed.getOrNull(i),
            )
            url?.takeIf { it.isNotBlank() && it != clip.url }?.let { pairs[i] = clip.id to it }
            if (url != clip.url) clip.copy(url = url) else clip
        }
        return restored to pairs
    }

    // Replaces the job with the same id in place, or puts it at the front when it is new.
    private fun upsert(jobs: List<StudioJob>, job: StudioJob): List<StudioJob> {
        // A job without an id is ignored. A known id is replaced in place, and a new one is put at
        // the front.
        val id = job.id ?: return jobs
        return if (jobs.any { it.id == id }) jobs.map { if (it.id == id) job else it } else listOf(job) + jobs
    }

    /**
     * Only the bare word "blocked", in any case and after trimming, becomes the readable notice.
     * Other messages are passed on unchanged.
     */
    private fun displayBlocked(message: String): String =
        if (message.trim().equals("blocked", ignoreCase = true)) "Ваш доступ к сайту заблокирован." else message

    /**
     * Result of uploadMedia: url, duration in seconds (0.0 when not reported), and the kind
     * reported by the server.
     */
    private data class Uploaded(val url: String, val seconds: Double, val kind: String)

    /**
     * Shared constants. Several preference names are used both through these keys and as matching
     * literal strings elsewhere in the class, so renaming one means changing both.
     */
    private companion object {
        const val APK_MIME = "application/vnd.android.package-archive"
        /**
         * A history page shorter than this ends paging in loadMoreHistory.
         */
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
