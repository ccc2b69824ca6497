/*
 * Calls the API's logout endpoint directly and returns its error envelope.
 */
package ru.welverix.studio.ui

import ru.welverix.studio.data.ErrorEnvelope
import ru.welverix.studio.data.StudioApi

internal suspend fun logoutCall(api: StudioApi): ErrorEnvelope = api.logout()
