package ru.welverix.studio.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.welverix.studio.data.ImageModel
import ru.welverix.studio.data.Remote
import ru.welverix.studio.data.StudioHttp
import ru.welverix.studio.data.VideoModel
import ru.welverix.studio.data.isBlockedMessage
import ru.welverix.studio.data.remote
import ru.welverix.studio.logic.imageMenu
import ru.welverix.studio.logic.imageModelsFor
import ru.welverix.studio.logic.imageResolutions
import ru.welverix.studio.logic.imageSizes
import ru.welverix.studio.logic.maxInputImages
import ru.welverix.studio.logic.pickModelChoice
import ru.welverix.studio.logic.videoMenu
import ru.welverix.studio.logic.videoModelsFor
import ru.welverix.studio.notify.JobAlerts

/** All application state and actions in one place. */
class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = application.getSharedPreferences("hsm", Context.MODE_PRIVATE)
    private val http = StudioHttp(application)

    private val _state = MutableStateFlow(StudioUiState())

    private var pollJob: Job? = null
    private var topupJob: Job? = null

    /**
     * Handles session, block and CSRF failures from Studio endpoints.
     * Returns true when the failure was handled here.
     */
    private suspend fun rejectStudio(fail: Remote.Fail, wallet: Boolean = false): Boolean {
        // A 401 or a block message ends the local session. A plain 401 shows the server's own
        // text, and anything flagged as blocked shows the displayBlocked wording. Returns true so
        // the caller stops its own error handling.
        if (fail.code == 401 || isBlockedMessage(fail.message)) {
            dropLocalSession(if (fail.code == 401 && !isBlockedMessage(fail.message)) {
                fail.message
            } else {
                displayBlocked(fail.message)
            })
            return true
        }
        // A CSRF rejection fetches a fresh session only to store the new token. The failed request
        // is not retried here, so the user sees the original error and must act again.
        if (fail.code == 403 && fail.message.contains("CSRF", ignoreCase = true)) {
            when (val refreshed = remote { api().session() }) {
                is Remote.Ok -> refreshed.value.csrfToken?.let { http.csrfStore.save(it) }
                is Remote.Fail -> {
                    // If the refresh itself reports 401 or a block, the session is dropped
                    // instead. Any other refresh failure falls through and only the original CSRF
                    // error is shown.
                    if (refreshed.code == 401 || isBlockedMessage(refreshed.message)) {
                        dropLocalSession(displayBlocked(refreshed.message))
                        return true
                    }
                }
            }
            // The wallet flag decides which screen's loading flag and error field receive the
            // failure, so one screen's spinner is never cleared by another's error.
            if (wallet) _state.update { it.copy(loadingWallet = false, walletError = fail.message) }
            else _state.update {
                it.copy(loading = false, videoLoading = false, error = fail.message, uploading = false)
            }
            return true
        }
        return false
    }

    private fun dropLocalSession(message: String) {
        // Polling and top-up jobs are cancelled before cookies and the CSRF token are cleared.
        pollJob?.cancel()
        topupJob?.cancel()
        JobAlerts.stopWatch(getApplication())
        http.cookieJar.clear()
        http.csrfStore.clear()
        // Pending top-up, nonce and request entries are removed from prefs, so the next login does
        // not start with them.
        prefs.edit().remove(KEY_PENDING_TOPUP).remove(KEY_PENDING_TOPUP_NONCE).remove(KEY_PENDING_REQUEST).apply()
        // This resets every user-bound field, including drafts, balances, history flags, language
        // and settings page. A new user-specific field in StudioUiState needs a reset here too.
        _state.update {
            it.copy(
                checkingSession = false,
                loggedIn = false,
                authError = message,
                loading = false,
                pendingImageJob = null,
                pendingVideoJob = null,
                feedback = null,
                videoLoading = false,
                priceUsage = emptyList(),
                referralCopied = false,
                referralSharing = false,
                jobProgress = emptyMap(),
                imagePrompt = "",
                imagePhotos = emptyList(),
                imageNegativePrompt = "",
                imageResult = null,
                videoPrompt = "",
                videoPhoto = null,
                videoFirst = null,
                videoLast = null,
                videoRefImages = emptyList(),
                videoRefVideos = emptyList(),
                videoRefAudios = emptyList(),
                videoSound = true,
                videoSearch = false,
                error = null,
                topupBusy = false,
                uploading = false,
                accessFetched = false,
                balanceLabel = "",
                recycleBin = emptyList(),
                walletError = null,
                loadingWallet = false,
                pendingTopup = null,
                balance = 0,
                bonusBalance = 0,
                recycleBinLoading = false,
                deletingIds = emptySet(),
                historyLoading = false,
                busyReferralAction = null,
                access = null,
                historyLoaded = false,
                settingsPage = SettingsPage.Hub,
                languageTag = "",
            )
        }
    }

    /** Keep model/family/size selections coherent after the catalog or its source (photo) changes. */
    private fun StudioUiState.reconcile(): StudioUiState {
        // Without a catalog, selections are left as they are, because no valid set is known yet.
        val catalog = catalog ?: return this
        val menu = imageMenu(catalog, imagePhotos.isNotEmpty())
            val choice = pickModelChoice(menu.choices, imageFamilyId, imageVersionId, imageModelId)
        val modelId = choice?.modelId ?: ""
        val model = imageModelsFor(catalog, imagePhotos.isNotEmpty()).firstOrNull { it.id == modelId }
        val sizes = imageSizes(model)
        val size = imageAspect.takeIf { it in sizes } ?: sizes.first()
        val resolutions = imageResolutions(model, size)
        val resolution = when {
            // An empty resolution list gives "".
            resolutions.isEmpty() -> ""
            imageResolution in resolutions -> imageResolution
            else -> resolutions.first()
        }
        // Keeps the most recent photos. For example, 5 photos with a limit of 3 keep the last 3.
        val imageTrim = imagePhotos.takeLast(maxInputImages(model))

        val videoMenu = videoMenu(
            catalog,
            if (videoPhoto != null) 1 else 0,
        )
        val videoChoice = pickModelChoice(videoMenu.choices, videoFamilyId, videoVariantId, videoModelId)
        val videoModelId = videoChoice?.modelId ?: ""
        val videoModel = videoModelsFor(catalog, videoPhoto != null).firstOrNull { it.id == videoModelId }
        val videoResolutions = videoModel?.supportedResolutions.orEmpty().filter { it.isNotBlank() }
        val videoDurations = videoModel?.supportedDurations.orEmpty().filter { it.isNotBlank() }
        // Aspect ratios are empty when the model does not support them, so videoAspect becomes "".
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
            if (vPhoto != null && vFirst == null && vLast == null && !hasRefs) {
                vFirst = vPhoto
                vPhoto = null
            }
            if (vFirst == null) vLast = null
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

        val videoDuration = when {
            // For Seedance, "-1", "auto" and "default" all become "-1". Any integer within
            // durationMin..durationMax is kept even if it is not in the list. For example, with
            // 4..12, "8" stays, and "15" becomes "5" if "5" is listed, otherwise the first listed
            // value, or "" if there is none.
            seedance && videoModel != null && videoModel.durationMax > 0 -> {
                val cur = videoDuration.toIntOrNull()
                when {
                    videoDuration == "-1" || videoDuration == "auto" || videoDuration == "default" -> "-1"
                    cur != null && cur in videoModel.durationMin..videoModel.durationMax -> videoDuration
                    else -> videoDurations.firstOrNull { it == "5" } ?: videoDurations.firstOrNull().orEmpty()
                }
            }
            videoDuration in videoDurations -> videoDuration
            else -> videoDurations.firstOrNull().orEmpty()
        }

        // imageCount is clamped to 1..4, so 0 becomes 1 and 7 becomes 4.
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
        val catalog = state.catalog ?: return null
        return imageModelsFor(catalog, state.imagePhotos.isNotEmpty())
            .firstOrNull { it.id == state.imageModelId }
    }

    private fun selectedVideoModel(state: StudioUiState): VideoModel? {
        val catalog = state.catalog ?: return null
        val id = state.videoModelId
        if (id.isBlank()) return null
        // Searches both text and image variants, so it does not depend on whether a photo is
        // attached.
        val variants = (catalog.videoT2v ?: emptyList()) + (catalog.videoI2v ?: emptyList())
        return variants.firstOrNull { it.id == id }
    }

    companion object {
        /**
         * These key strings are already stored in prefs "hsm". Renaming them leaves the old
         * entries unread and never removed.
         */
        private const val KEY_PENDING_TOPUP = "pending_topup"
        private const val KEY_PENDING_TOPUP_NONCE = "pending_nonce"
        private const val KEY_PENDING_REQUEST = "pending_request"
    }
}
