package ru.welverix.studio.ui

import ru.welverix.studio.data.AuthProviderClaimRequest
import ru.welverix.studio.data.SessionResponse

// Привязка сессии провайдера к устройству и токену клиента.
internal suspend fun StudioViewModel.claimProviderSession(key: String, access: String, providerUserId: String): SessionResponse =
    api().claimProvider(
        AuthProviderClaimRequest(
            key,
            access,
            deviceId(),
            token(),
            token(),
            providerUserId.trim(),
        ),
    )
