package ru.welverix.studio.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.welverix.studio.data.remote
import ru.welverix.studio.logic.authProviderOrNull
import ru.welverix.studio.logic.authStartUrl
import ru.welverix.studio.logic.studioAppRedirect

class StudioViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences = application.getSharedPreferences("studio_prefs", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(StudioUiState())
    private val _openUrl = MutableStateFlow<OpenRequest?>(null)
    private val sessionGate = Mutex()

    private var foreground = false

    fun claimProviderToken(provider: String, accessToken: String, providerUserId: String) {
        val publicProvider = authProviderOrNull(provider).orEmpty()
        val token = accessToken.trim()
        // An unknown provider or a blank token aborts the claim. If the provider is known, the web
        // login restarts for it.
        if (publicProvider.isEmpty() || token.isBlank()) {
            cancelLogin()
            if (publicProvider.isNotEmpty()) startLogin(publicProvider)
            return
        }
        viewModelScope.launch {
            // Holding sessionGate keeps session claims from overlapping.
            sessionGate.withLock {
                _state.update { it.copy(busy = true, errorMessage = null) }
                val origin = connectOrigin(_state.value.hostField) ?: run {
                    _state.update { it.copy(loading = false, busy = false, errorMessage = "Нет сети") }
                    return@withLock
                }
                rememberOrigin(origin)
                finishClaim(remote {
                    api().claimProviderTokenResult(
                        publicProvider,
                        token,
                        deviceId(),
                        providerUserId
                    )
                })
            }
        }
    }

    private suspend fun openWebLogin(provider: String) {
        _state.update { it.copy(busy = true, errorMessage = null) }
        val origin = connectOrigin(_state.value.hostField)
        if (origin == null) {
            _state.update { it.copy(loading = false, busy = false, errorMessage = "Нет сети") }
            return
        }
        rememberOrigin(origin)
        // Nonce and request are saved to prefs before the URL is published, so they outlive this
        // view model.
        val nonce = token()
        val request = token()
        prefs.edit()
            .putString("pending_nonce", nonce)
            .putString("pending_request", request)
            .apply()
        val url = authStartUrl(origin, provider, studioAppRedirect(origin), deviceId(), nonce, request)
        _state.update { it.copy(busy = false) }
        // Only the "vk" provider gets a strict page.
        _openUrl.value = OpenRequest(url = url, activeSession = false, strictPage = provider == "vk")
    }

    fun logout() {
        // The client is taken before dropLocalSession runs, so the remote logout still goes
        // through the client obtained while the session existed.
        val clearToken = api()
        dropLocalSession(null)
        viewModelScope.launch { clearToken.logout() }
    }

    fun selectTab(tab: StudioTab) = _state.update {
        if (tab == StudioTab.History) {
            it.copy(tab = tab)
        } else {
            // Leaving the history tab drops its selection.
            it.copy(tab = tab, selecting = false, selectedIds = emptySet(), pendingDelete = null)
        }
    }

    fun refresh() {
        if (!_state.value.loggedIn || _state.value.refreshing) return
        viewModelScope.launch {
            _state.update { it.copy(refreshing = true, statusMessage = null) }
            try {
                reloadCore()
            } finally {
                _state.update { it.copy(refreshing = false) }
            }
            // Polling restarts only if the app is still in the foreground and the user is still
            // logged in after the reload.
            if (foreground && _state.value.loggedIn) startPolling()
        }
    }

    fun setImagePrompt(value: String) =
        _state.update { it.copy(imagePrompt = value.take(5000)) }

}
