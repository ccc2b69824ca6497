/*
 * Sends the current value to the API as a top-up check request.
 */
package ru.welverix.studio.ui

import ru.welverix.studio.data.TopupCheckRequest
import ru.welverix.studio.data.TopupCheckResponse

internal suspend fun checkTopup(model: StudioViewModel, current: String): TopupCheckResponse =
    model.api().checkTopup(TopupCheckRequest(current))
