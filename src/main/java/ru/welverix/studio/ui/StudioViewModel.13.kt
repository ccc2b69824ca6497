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
    private val _state = MutableStateFlow(StudioUiState(loading = true, pricing = DEFAULT_PRICING))
    val state: StateFlow<StudioUiState> = _state

    private var pollJob: Job? = null
    private var foreground = false
    /** Кошелёк / пополнение открыты — пока ждём платёж, опрашиваем пополнение. */
    private var walletVisible = false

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
                    _state.update { it.copy(error = jobs.message) }
                }
            }
        }
        // Re-checked because loggedIn may change while the request above runs.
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
        // Cancel first so at most one poll loop runs, even when this call returns without
        // launching a new one.
        pollJob?.cancel()
        val active = _state.value.jobs.filter { it.isActive }
        if (active.isEmpty() || !foreground) return
        pollJob = viewModelScope.launch {
            var delayMs = 3_000L
            while (foreground && _state.value.loggedIn) {
                // Ids are re-read from state every round, so status changes made elsewhere are
                // picked up. The loop ends once no job is active.
                val ids = _state.value.jobs.filter { it.isActive }.mapNotNull { it.id }.distinct()
                if (ids.isEmpty()) break
                var hadError = false
                for (id in ids) {
                    // Checked before every request so leaving the foreground stops the loop
                    // mid-round.
                    if (!foreground) return@launch
                    when (val res = remote { api().generateStatus(id) }) {
                        is Remote.Ok -> {
                            val job = res.value.job
                            if (job != null) {
                                // Snapshot taken before the update so noteFinished compares the
                                // old list with the merged one.
                                val before = _state.value.jobs
                                val merged = upsert(before, job)
                                _state.update { withKept(it.copy(jobs = merged), listOf(job)) }
                                noteFinished(before, merged)
                            }
                            res.value.balance?.let { bal ->
                                _state.update { it.copy(balance = bal) }
                            }
                        }
                        is Remote.Fail -> {
                            if (rejectStudio(res, wallet = false)) return@launch
                            if (res.code == 429 || res.code >= 500 || res.code == 0) {
                                hadError = true
                            }
                            // Resetting serviceErrorSeen marks this message as not yet seen.
                            if (res.code == 503 || res.message.contains("CSRF", ignoreCase = true)) {
                                _state.update {
                                    it.copy(busy = false, serviceError = res.message, serviceErrorSeen = false)
                                }
                            }
                        }
                    }
                }
                // Backoff doubles after each round with an error and caps at 30 s: 3 → 6 → 12 → 24
                // → 30 s. One error-free round resets it to 3 s.
                delayMs = if (hadError) (delayMs * 2L).coerceAtMost(30_000L) else 3_000L
                delay(delayMs)
            }
        }
    }

}
