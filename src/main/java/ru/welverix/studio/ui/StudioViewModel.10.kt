package ru.welverix.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.welverix.studio.data.Remote
import ru.welverix.studio.data.remote
import ru.welverix.studio.logic.parseSiteOrigin
import ru.welverix.studio.notify.JobAlerts

class StudioViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application
        .getSharedPreferences("welverix_studio", android.content.Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<StudioUiState> = _state.asStateFlow()
    private val _openUrl = MutableStateFlow<OpenRequest?>(null)
    private var topupJob: Job? = null
    private var walletVisible = false

    fun startTopup() {
        // A second tap is ignored while a top-up request is still running.
        if (_state.value.walletBusy) return
        val amount = _state.value.walletAmount.toDoubleOrNull()
        // Only amounts from 10 to 15000 inclusive reach the network. Text that does not parse, or
        // falls outside that range, only sets walletError.
        if (amount == null || amount < 10 || amount > 15000) {
            _state.update {
                it.copy(
                    walletError = "Некорректная сумма",
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(walletBusy = true, walletError = null) }
            when (val response = remote { startTopupResult(amount) }) {
                is Remote.Ok -> {
                    val payment = response.value.payment
                    val latestLabel = payment?.label.orEmpty()
                    val paymentUrl = payment?.paymentUrl.orEmpty()
                    // A success flag alone is not enough. Without both a label and a payment URL,
                    // there is nothing to open or track.
                    if (response.value.success && latestLabel.isNotBlank() && paymentUrl.isNotBlank()) {
                        // The label is saved under "pending_topup", so it is kept across process
                        // restarts.
                        prefs.edit().putString("pending_topup", latestLabel).apply()
                        _state.update {
                            it.copy(
                                walletBusy = false,
                            )
                        }
                        _openUrl.value = OpenRequest(paymentUrl, external = true)
                        ensureTopupPoll()
                    } else {
                        _state.update {
                            it.copy(
                                walletBusy = false,
                                walletError = response.value.error ?: "Не удалось создать платёж",
                            )
                        }
                    }
                }
                is Remote.Fail -> {
                    // The failure message is shown only when rejectStudio returns false.
                    if (!rejectStudio(response, wallet = true)) {
                        _state.update {
                            it.copy(
                                walletError = response.message,
                            )
                        }
                    }
                    // Both failure outcomes clear walletBusy, so the top-up button unlocks again.
                    _state.update { it.copy(walletBusy = false) }
                }
            }
        }
    }

    fun setWalletVisible(visible: Boolean) {
        walletVisible = visible
        // Polling runs only while the wallet is shown, the app is in the foreground and the user
        // is logged in. Hiding the wallet cancels it.
        if (visible && foreground && _state.value.loggedIn) {
            ensureTopupPoll()
        } else if (!visible) {
            topupJob?.cancel()
        }
    }

    /**
     * A stored count of 7 becomes 4, and 0 becomes 1. A blank aspect becomes "1:1". A missing or
     * unparseable origin uses the fallback base.
     */
    private fun initialState(): StudioUiState = StudioUiState(
        imageCount = prefs.getInt("image_count", 1).coerceIn(1, 4),
        typedHost = prefs.getString("typed_host", "") ?: "",
        imageFamily = prefs.getString("image_family", "") ?: "",
        imageVersion = prefs.getString("image_version", "") ?: "",
        imageModel = prefs.getString("image_model", "") ?: "",
        imageAspect = (prefs.getString("image_aspect", "") ?: "").ifBlank { "1:1" },
        imageResolution = prefs.getString("image_resolution", "") ?: "",
        videoFamily = prefs.getString("video_family", "") ?: "",
        videoVariant = prefs.getString("video_variant", "") ?: "",
        videoModel = prefs.getString("video_model", "") ?: "",
        videoResolution = prefs.getString("video_resolution", "") ?: "",
        videoDuration = prefs.getString("video_duration", "") ?: "",
        videoAspect = prefs.getString("video_aspect", "") ?: "",
        videoMode = prefs.getString("video_mode", "") ?: "",
        appVersion = packageVersion(),
        apiBase = parseSiteOrigin(prefs.getString("last_origin", "") ?: "")
            ?: "https://studio.example",
        jobAlertsEnabled = JobAlerts.enabled(prefs),
    )

    private var foreground = false
}
