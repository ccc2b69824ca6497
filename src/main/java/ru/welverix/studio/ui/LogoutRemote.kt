/*
 * Runs logoutCall inside remote and discards its result.
 */
package ru.welverix.studio.ui

import ru.welverix.studio.data.StudioApi
import ru.welverix.studio.data.remote

internal suspend fun logoutRemote(api: StudioApi) {
    remote { logoutCall(api) }
}
