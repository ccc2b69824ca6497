package ru.welverix.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.welverix.studio.data.Remote
import ru.welverix.studio.data.remote

class StudioViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("nf_studio", Application.MODE_PRIVATE)
    private val _state = MutableStateFlow(StudioUiState(token = prefs.getString("token", "") ?: ""))
    val state: StateFlow<StudioUiState> = _state

    private var topupJob: Job? = null
    private var walletVisible = false
    private var foreground = false

    private fun ensureTopupPoll() {
        val label = prefs.getString("pending_topup", "").orEmpty()
        // Any unmet condition cancels an existing poll, so calling this after each state change
        // both starts and stops polling.
        if (label.isBlank() || !walletVisible || !foreground || !_state.value.loggedIn) {
            topupJob?.cancel(); return
        }
        // Keeps a single poll running; repeated calls while one is active do nothing.
        if (topupJob?.isActive == true) return
        topupJob = viewModelScope.launch {
            var interval = 4_000L
            while (foreground && walletVisible && _state.value.loggedIn) {
                // Reread on every pass, because the label may be removed while this loop sleeps.
                val currentLabel = prefs.getString("pending_topup", "").orEmpty()
                if (currentLabel.isBlank()) break
                when (val result = remote { checkTopup(currentLabel) }) {
                    is Remote.Ok -> {
                        // A successful response resets the backoff to the base delay.
                        interval = 4_000L
                        val data = result.value
                        if (data.balance != null) _state.update { it.copy(balance = data.balance) }
                        val payment = data.payments.orEmpty().firstOrNull { it.label == currentLabel }
                        // Either a credited entry or a "paid" status for the same label counts as
                        // credited.
                        val credited = data.credited.orEmpty().any { it.label == currentLabel } || payment?.status == "paid"
                        if (credited) {
                            prefs.edit().remove("pending_topup").apply()
                            _state.update { it.copy(balance = data.balance ?: it.balance, message = "Зачислено") }
                            reloadMe()
                            break
                        }
                        // A missing payment entry or any status other than "pending" ends polling
                        // and drops the stored label, so that top-up is never checked again.
                        if (payment?.status != "pending") {
                            prefs.edit().remove("pending_topup").apply(); break
                        }
                    }
                    is Remote.Fail -> {
                        if (rejectStudio(result, true)) break
                        // Network errors, rate limits and server errors are retried with a growing delay
                        if (result.code == 0 || result.code == 429 || result.code >= 500) {
                            // Backoff doubles on each retryable failure and is capped: 4s, 8s,
                            // 16s, 30s, 30s.
                            interval = (interval * 2).coerceAtMost(30_000L)
                        } else {
                            _state.update { it.copy(message = result.message, topupLoading = false) }; break
                        }
                    }
                }
                delay(interval)
            }
        }
    }

    private suspend fun reloadMe() {
        when (val result = remote { api().me() }) {
            is Remote.Ok -> if (result.value.success) _state.update {
                it.copy(
                    balance = result.value.balance,
                    freeGenerations = result.value.freeGenerations.orEmpty(),
                    transactions = result.value.transactions.orEmpty(),
                )
            }
            is Remote.Fail -> rejectStudio(result, true)
        }
    }
}
