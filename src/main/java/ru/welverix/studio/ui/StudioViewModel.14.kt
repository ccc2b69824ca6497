package ru.welverix.studio.ui

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.welverix.studio.data.JobResponse
import ru.welverix.studio.data.Remote
import ru.welverix.studio.logic.publicMessage
import ru.welverix.studio.notify.JobAlerts

class StudioViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs: SharedPreferences = app.preferences
    private val photoIds = AtomicLong(0)
    // In-flight uploads. Generation waits for them so a photo can’t be left behind.
    private val uploads = AtomicInteger(0)
    private var uploadBroken = false
    private var pendingKeep: KeptSubmission? = null

    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state.asStateFlow()

    private var foreground = false

    // Runs a generation request once pending uploads finish; the block returns an error message or null.
    private fun launchGenerate(block: suspend () -> String?) {
        // Returns silently while a submission is running or MAX_ACTIVE jobs are active.
        if (_state.value.submitting) return
        if (_state.value.jobs.count { it.isActive } >= MAX_ACTIVE) return

        viewModelScope.launch {
            // Reset for each attempt, so a broken upload only blocks the submission that waited on
            // it.
            uploadBroken = false
            pendingKeep = null
            _state.update { it.copy(submitting = true, submitError = null, needTokens = false) }

            // Polls every 40 ms until no upload is in flight, so the request only goes out once
            // every attachment has a url or has been dropped.
            while (uploads.get() > 0) delay(40)
            if (uploadBroken || !_state.value.loggedIn) {
                _state.update { it.copy(submitting = false) }
                return@launch
            }

            // An exception without a message still yields a non-null error, so it is reported
            // rather than treated as success.
            val failure = try { block() } catch (e: Exception) { e.message ?: "Нет сети" }
            pendingKeep = null
            if (failure != null) _state.update { it.copy(submitError = failure) }
            _state.update { it.copy(submitting = false) }
        }
    }

    private suspend fun applyJobResult(remote: Remote<JobResponse>) {
        when (remote) {
            is Remote.Ok -> {
                val resp = remote.value
                val job = resp.job
                if (resp.success && job != null) {
                    attachPending(job)
                    // The list from before the upsert is kept so noteFinished can compare it with
                    // the new one.
                    val before = _state.value.jobs
                    val next = upsert(before, job)
                    _state.update {
                        withKept(
                            it.copy(
                                balance = resp.balance ?: it.balance,
                                jobs = next,
                                submitError = null,
                                needTokens = false,
                                askNotifyPermission = it.askNotifyPermission || JobAlerts.shouldAsk(getApplication(), prefs),
                            ),
                            listOf(job),
                        )
                    }
                    noteFinished(before, next)
                    if (foreground) startPolling()
                } else {
                    pendingKeep = null
                    val msg = publicMessage(resp.error).ifBlank { "Не удалось создать задачу" }
                    _state.update { it.copy(submitError = msg) }
                }
            }
            is Remote.Fail -> {
                pendingKeep = null
                // HTTP 402 sets needTokens as well as the message.
                if (remote.code == 402) {
                    _state.update { it.copy(needTokens = true, submitError = remote.message) }
                } else if (!rejectStudio(remote, wallet = false)) {
                    _state.update { it.copy(submitError = remote.message) }
                }
            }
        }
    }

    // Record an attachment now (local uri), assign its url later; fails cleanly on a bad link.
    private fun enqueuePhoto(uri: Uri, insert: (Long, String) -> Unit) {
        val id = photoIds.incrementAndGet()
        insert(id, uri.toString())
        rememberImage(_state.value)
        rememberVideo(_state.value)
        viewModelScope.launch {
            uploads.incrementAndGet()
            _state.update { it.copy(uploading = true) }
            try {
                val url = uploadFile(uri)
                // A failed upload drops its photo and flags the batch, so a generation already
                // waiting aborts instead of sending without it.
                if (url == null) { uploadBroken = true; dropPhoto(id) } else assignPhoto(id, url)
            } finally {
                // Only the last upload to finish clears the flag; earlier ones leave it set while
                // others are still running.
                if (uploads.decrementAndGet() == 0) {
                    _state.update { it.copy(uploading = false) }
                }
            }
        }
    }

    private suspend fun uploadFile(uri: Uri) = uploadMedia(uri, "image")?.url
}

private const val MAX_ACTIVE = 5
