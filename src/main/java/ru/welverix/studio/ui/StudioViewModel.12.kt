package ru.welverix.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.welverix.studio.data.Remote
import ru.welverix.studio.data.remote

class StudioViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(StudioUiState())
    private var foreground = false

    private suspend fun enterApp() =
        _state.update { it.copy(loading = false, loggedIn = true, loginError = null, loginBusy = false) }
            .also { reloadCore(); consumePendingJob(); if (foreground && _state.value.loggedIn) startPolling() }

    private fun finishBootLoggedOut(message: String?) {
        _state.update { it.copy(loading = false, loggedIn = false, loginError = message, loginBusy = false) }
    }

    // Fetches the catalog, the account and the job list; stops early when a failure is rejected.
    private suspend fun reloadCore() {
        if (!_state.value.loggedIn) return
        val catalogResult = remote { api().catalog() }
        // A failure that rejectStudio does not reject falls through and is recorded as
        // catalogError below.
        if (catalogResult is Remote.Fail && rejectStudio(catalogResult, wallet = false)) return
        val meResult = remote { api().me() }
        if (meResult is Remote.Fail && rejectStudio(meResult, wallet = false)) return
        val jobsResult = remote { api().jobs(30) }
        if (jobsResult is Remote.Fail && rejectStudio(jobsResult, wallet = false)) return
        // Snapshot taken before the update so noteFinished can compare the old job list with the
        // merged one.
        val before = _state.value.jobs
        _state.update { state ->
            var next = state
            if (catalogResult is Remote.Ok) {
                next = if (catalogResult.value.success) {
                    reconcile(next.copy(catalog = catalogResult.value, catalogError = null))
                } else {
                    next.copy(catalogError = catalogResult.value.error ?: "Раздел выключен")
                }
            } else if (catalogResult is Remote.Fail) {
                next = next.copy(catalogError = catalogResult.message)
            }
            // An unsuccessful account reply leaves balance and history as they were.
            if (meResult is Remote.Ok && meResult.value.success) {
                next = next.copy(
                    balance = meResult.value.balance,
                    freeGenerations = meResult.value.freeGenerations.orEmpty(),
                    transactions = meResult.value.transactions.orEmpty(),
                )
            } else if (meResult is Remote.Fail) {
                // Keeps an earlier catalog error and uses the account failure only when none is
                // set, so one message shows.
                next = next.copy(catalogError = next.catalogError ?: meResult.message)
            }
            if (jobsResult is Remote.Ok && jobsResult.value.success) {
                val list = mergeJobList(
                    next.jobs,
                    jobsResult.value.jobs.orEmpty(),
                )
                next = withKept(next.copy(jobs = list), list)
            }
            next
        }
        noteFinished(before, _state.value.jobs)
        rememberImage(_state.value)
        rememberVideo(_state.value)
    }

}
