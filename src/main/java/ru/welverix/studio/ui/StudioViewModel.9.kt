package ru.welverix.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.welverix.studio.data.Remote
import ru.welverix.studio.data.isBlockedMessage
import ru.welverix.studio.data.remote

class StudioViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Ids come from incrementAndGet, so the first one issued is 2.
     */
    private val photoIds = AtomicLong(1L)

    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state.asStateFlow()

    // Only http(s) addresses can be reused as a photo reference.
    private fun reusePhotoFromUrl(model: StudioViewModel, s: String): PhotoRef? {
        val u = s.trim()
        // The prefix check is case-sensitive.
        if (!u.startsWith("http://") && !u.startsWith("https://")) return null
        return PhotoRef(model.photoIds.incrementAndGet(), u, u)
    }

    /**
     * The token grows on every call, so reopening the same job and image still emits a new state.
     */
    fun openViewer(id: String, imageIndex: Int = 0) = _state.update {
        it.copy(
            viewerJobId = id,
            viewerImageIndex = imageIndex.coerceAtLeast(0),
            viewerToken = it.viewerToken + 1,
            selectingHistory = false,
            selectedJobIds = emptySet(),
            jobNotice = null,
            viewerNotice = null,
        )
    }

    /**
     * This only moves an open viewer; it never opens one.
     */
    fun focusViewer(id: String, imageIndex: Int) = _state.update { state ->
        if (state.viewerJobId == null) return@update state
        val index = imageIndex.coerceAtLeast(0)
        // Returning the same state when nothing changed means no new value is emitted.
        if (state.viewerJobId == id && state.viewerImageIndex == index) state
        else state.copy(viewerJobId = id, viewerImageIndex = index, viewerNotice = null)
    }

    fun closeViewer() = _state.update {
        it.copy(viewerJobId = null, viewerImageIndex = 0, viewerNotice = null)
    }

    fun beginHistorySelection(jobId: String) = _state.update { state ->
        val job = state.jobs.find { it.id == jobId } ?: return@update state
        // Running jobs cannot be selected, and starting a selection closes the viewer.
        if (job.isActive) state
        else state.copy(
            viewerJobId = null,
            viewerImageIndex = 0,
            selectingHistory = true,
            selectedJobIds = state.selectedJobIds + jobId,
            jobNotice = null,
        )
    }

    fun toggleHistorySelection(jobId: String) = _state.update { state ->
        if (!state.selectingHistory) return@update state
        val job = state.jobs.find { it.id == jobId } ?: return@update state
        if (job.isActive) return@update state
        val next = if (state.selectedJobIds.contains(jobId)) state.selectedJobIds - jobId else state.selectedJobIds + jobId
        state.copy(selectedJobIds = next, jobNotice = null)
    }

    fun cancelHistorySelection() = _state.update {
        it.copy(selectingHistory = false, selectedJobIds = emptySet(), jobNotice = null)
    }

    fun deleteSelectedHistory() {
        // The selection is captured here, so changes made after this call are not part of the
        // request.
        val ids = _state.value.selectedJobIds.toList()
        // With nothing selected or a delete already running, no request is sent.
        if (ids.isEmpty() || _state.value.historyDeleting) return
        viewModelScope.launch {
            _state.update { it.copy(historyDeleting = true, jobNotice = null) }
            when (val result = remote { StudioRepository(studioHttp).deleteJobs(ids) }) {
                is Remote.Ok -> {
                    // A response can arrive as Ok yet report failure; a blank error falls back to
                    // the generic message.
                    if (!result.value.success) {
                        _state.update {
                            it.copy(
                                historyDeleting = false,
                                jobNotice = result.value.error?.takeUnless { error -> error.isBlank() } ?: "Не удалось удалить",
                            )
                        }
                        return@launch
                    }
                    // A null list counts as empty, so nothing is removed or kept selected for it.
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
                            jobNotice = if (blockedIds.isNotEmpty()) "Дождитесь окончания" else null,
                        )
                    }
                    watchFinishedJobs()
                }
                is Remote.Fail -> {
                    // For 401 or a blocked account, rejectStudio handles the failure and no job
                    // notice is set.
                    if (result.code == 401 || isBlockedMessage(result.message)) {
                        rejectStudio(result, wallet = false)
                        _state.update { it.copy(historyDeleting = false) }
                    } else {
                        // A 403 that mentions CSRF also goes to rejectStudio, clears formError and
                        // still shows the notice.
                        val csrf = result.code == 403 && result.message.contains("CSRF", ignoreCase = true)
                        if (csrf) rejectStudio(result, wallet = false)
                        _state.update {
                            it.copy(
                                historyDeleting = false,
                                formError = if (csrf) null else it.formError,
                                jobNotice = result.message.ifBlank { "Не удалось удалить" },
                            )
                        }
                    }
                }
            }
        }
    }

    fun saveCurrent(url: String) = transfer(url, share = false)

    fun shareCurrent(url: String) = transfer(url, share = true)

    // Keeps at most five integer digits and two decimals, or seven digits without a separator.
    fun setWalletAmount(raw: String) {
        // A comma counts as the decimal separator and other characters are dropped, so "1 234,567"
        // becomes "1234.567" before trimming to "1234.56".
        val clean = raw.replace(',', '.').filter { it.isDigit() || it == '.' }
        val trimmed = if (clean.contains('.')) {
            val whole = clean.substringBefore('.').take(5)
            // Only the first dot splits the value; later dots are discarded, so "12.3.4" becomes
            // "12.34".
            val fraction = clean.substringAfter('.').filter { it.isDigit() }.take(2)
            "$whole.$fraction"
        } else {
            clean.take(7)
        }
        _state.update { it.copy(walletAmount = trimmed) }
    }

    fun openTopup() = _state.update { it.copy(tab = StudioTab.Wallet, promptFocused = false) }

}
