package ru.welverix.studio.ui

import ru.welverix.studio.data.TopupRequest
import ru.welverix.studio.data.TopupResponse

internal class TopupCall(private val model: StudioViewModel, private val amount: Double?) {

    /**
     * A null amount is passed through unchanged inside TopupRequest.
     */
    suspend fun call(): TopupResponse = model.api().topup(TopupRequest(amount))
}
