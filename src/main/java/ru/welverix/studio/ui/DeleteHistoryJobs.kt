package ru.welverix.studio.ui

import ru.welverix.studio.data.DeleteJobsRequest
import ru.welverix.studio.data.DeleteJobsResponse

// Удаление задач на сервере.
internal suspend fun StudioViewModel.deleteHistoryJobs(ids: List<String>): DeleteJobsResponse = api().deleteJobs(DeleteJobsRequest(ids))
