/*
 * Requests one page of jobs from the given offset with a fixed limit of 50.
 */
package ru.welverix.studio.ui

import ru.welverix.studio.data.JobsResponse

internal suspend fun loadJobs(model: StudioViewModel, offset: Int): JobsResponse = model.api().jobs(limit = 50, offset = offset)
