package ru.welverix.studio.ui

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.welverix.studio.data.AuthClaimRequest
import ru.welverix.studio.data.Remote
import ru.welverix.studio.data.SessionResponse
import ru.welverix.studio.data.StudioHttp
import ru.welverix.studio.data.isBlockedMessage
import ru.welverix.studio.data.remote
import ru.welverix.studio.logic.parseStudioAuthCallback

class StudioViewModel(application: Application) : AndroidViewModel(application) {
    private val http: StudioHttp
    private val prefs: SharedPreferences
    private var activeOrigin: String
    /**
     * Only this class writes state. The UI reads it through the read-only view below.
     */
    private val _state = MutableStateFlow(StudioUiState())
    val state: StateFlow<StudioUiState> = _state
    // Booting is cleared whatever the outcome, including on failure.
    private suspend fun boot() { try { val start=_state.value.hostField.ifBlank { activeOrigin }; val found=connectOrigin(start); if(found==null){_state.update{it.copy(booting=false,loggedIn=false,loginError="Нет сети")} } else { rememberOrigin(found); when(val r=remote{api().session()}){ is Remote.Ok->{ r.value.csrfToken?.let{http.csrfStore.save(it)}; applyAccount(r.value); if(!r.value.authenticated)finishBootLoggedOut(null) else enterApp()}; is Remote.Fail->{ if(isBlockedMessage(r.message)) dropLocalSession(displayBlocked(r.message)) else finishBootLoggedOut(if(r.code==0)"Нет сети" else null)}}; checkForAppUpdate() } } finally { _state.update{if(it.booting)it.copy(booting=false)else it} } }
    /**
     * The callback is checked against the stored pending nonce and request, and missing entries
     * are passed as empty strings. On a mismatch an already logged-in user sees no change.
     * Otherwise the login error is shown.
     */
    private suspend fun claim(uri:String) { val parts=parseStudioAuthCallback(uri,prefs.getString("pending_nonce","") ?: "",prefs.getString("pending_request","") ?: "") ?: run { if(!_state.value.loggedIn)_state.update{it.copy(booting=false,loginError="Вход не подтверждён",authBusy=false)}; return }; _state.update{it.copy(loginError=null,authBusy=true)}; finishClaim(remote{api().claim(AuthClaimRequest(parts.code,deviceId(),parts.nonce,parts.requestId))}) }
    /**
     * A blocked message always wins, even in an Ok response. The pending nonce and request are
     * removed only after an authenticated result. A logged-in user only has authBusy cleared and
     * never gets a login error.
     */
    private suspend fun finishClaim(remote:Remote<SessionResponse>) { when(remote){ is Remote.Ok->{remote.value.csrfToken?.let{http.csrfStore.save(it)}; applyAccount(remote.value); val error=remote.value.error.orEmpty(); if(isBlockedMessage(error)) dropLocalSession(displayBlocked(error)) else if(remote.value.authenticated){prefs.edit().remove("pending_nonce").remove("pending_request").apply(); enterApp()} else if(_state.value.loggedIn)_state.update{it.copy(authBusy=false)} else _state.update{it.copy(booting=false,loginError=authFailText(remote.value.error),authBusy=false)}}; is Remote.Fail->{ if(isBlockedMessage(remote.message))dropLocalSession(displayBlocked(remote.message)) else if(_state.value.loggedIn)_state.update{it.copy(authBusy=false)} else _state.update{it.copy(booting=false,loginError=authFailText(remote.message),authBusy=false)}}} }

    private fun authFailText(message: String?): String {
        val msg = message?.trim().orEmpty()
        // Blank or known token-error codes are matched after trimming and ignoring case, so "
        // INVALID_TOKEN " gives the generic text. Any other message is shown as is.
        val bad = msg.isBlank() ||
            msg.equals("invalid_token", ignoreCase = true) ||
            msg.equals("invalid_provider", ignoreCase = true) ||
            msg.equals("missing_token", ignoreCase = true) ||
            msg.equals("missing_binding", ignoreCase = true)
        return if (bad) "Вход не подтверждён" else msg
    }
}
