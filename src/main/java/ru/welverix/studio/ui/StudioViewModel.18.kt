package ru.welverix.studio.ui

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.welverix.studio.data.Remote
import ru.welverix.studio.data.StudioApi
import ru.welverix.studio.data.remote
import ru.welverix.studio.logic.siteOriginCandidates
import ru.welverix.studio.media.shareFile

class StudioViewModel(application: Application) : AndroidViewModel(application) {
    private var cachedApi: StudioApi? = null
    private val prefs: SharedPreferences
    private var activeOrigin: String? = null
    private val _state: MutableStateFlow<StudioUiState>
    private val state: StateFlow<StudioUiState>

    // Tries each candidate origin in turn and returns the first one that answers.
    private suspend fun connectOrigin(preferred: String?): String? {
        // Stored as one newline-joined string; a missing key gives an empty list.
        val cachedOrigins = prefs.getString("cached_origins", "").orEmpty()
            .lines()
            .filter { it.isNotBlank() }
        val candidates = siteOriginCandidates(preferred, activeOrigin, cachedOrigins)
        for (origin in candidates) {
            // Set before probing, so when every candidate fails this still holds the last one
            // tried while null is returned.
            activeOrigin = origin
            // Drops the client cached for the previous candidate so this probe builds a fresh one.
            cachedApi = null
            when (val settings = remote { api().origins() }) {
                is Remote.Ok -> {
                    val remoteOrigins = settings.value.origins.orEmpty()
                    // An empty reply keeps the earlier cached list instead of wiping it.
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

    private fun rememberOrigin(origin: String) {
        activeOrigin = origin
        // Persisted so the origin survives restarts, then mirrored into UI state.
        prefs.edit().putString("last_origin", origin).apply()
        _state.update { it.copy(activeOrigin = origin) }
    }

    private fun transfer(url: String, share: Boolean) {
        viewModelScope.launch {
            // Clears the previous status before a new transfer starts.
            _state.update { it.copy(status = null) }
            val download = withContext(Dispatchers.IO) { downloadFile(url) }
            download.onFailure { error ->
                _state.update {
                    it.copy(
                        status = error.message ?: "Не удалось скачать",
                    )
                }
                // Ends the coroutine on failure, so getOrThrow below never throws.
                return@launch
            }
            val file = download.getOrThrow()
            if (share) {
                runCatching { shareFile(getApplication(), file) }
                    .onFailure { error ->
                        _state.update {
                            it.copy(
                                status = error.message ?: "Не удалось поделиться",
                            )
                        }
                    }
                // Sharing ends the flow, and a successful share leaves status null.
                return@launch
            }
            val saved = withContext(Dispatchers.IO) { readText(file) }
            _state.update {
                it.copy(
                    status = saved.getOrElse { error -> error.message ?: "Не удалось сохранить" },
                )
            }
        }
    }

    private companion object
}
