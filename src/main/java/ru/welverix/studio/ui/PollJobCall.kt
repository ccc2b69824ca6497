/*
 * Suspends while it fetches one job by id through the view model's API.
 */
package ru.welverix.studio.ui

import ru.welverix.studio.data.JobResponse

internal class PollJobCall(private val model: StudioViewModel, private val id: String) {

    suspend fun call(): JobResponse = model.api().job(id)
}
