/*
 * Suspends while it sends one top-up request for the given amount through the view model's API.
 */
package ru.welverix.studio.ui

import ru.welverix.studio.data.TopupRequest
import ru.welverix.studio.data.TopupResponse

internal class TopupCall(private val model: StudioViewModel, private val amount: Double) {

    suspend fun call(): TopupResponse = model.api().topup(TopupRequest(amount))
}
