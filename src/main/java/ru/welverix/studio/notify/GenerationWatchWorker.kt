/*
 * Runs one polling round over the generation job ids in the worker's input data and schedules the
 * next round for those still running. The alert toggle and last origin come from the application's
 * preferences. Each job is fetched through the api: finished ones go to JobAlerts.onFinished for a
 * notification, and active or transiently failed ones go to JobAlerts.continueWatch with the same
 * deadline. The round ends with nothing rescheduled when alerts are off, the id list is empty, the
 * deadline has passed, or the server answers 401.
 */
package ru.welverix.studio.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ru.welverix.studio.StudioApplication
import ru.welverix.studio.data.Remote
import ru.welverix.studio.data.remote
import ru.welverix.studio.logic.SITE_ORIGIN_DEFAULT
import ru.welverix.studio.logic.parseSiteOrigin

/** Фоновая проверка готовности generation jobs. */
class GenerationWatchWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as StudioApplication
        val prefs = app.statePrefs
        if (!JobAlerts.enabled(prefs)) return Result.success()

        val ids = JobAlerts.readIds(inputData)
        val deadline = JobAlerts.readDeadline(inputData)
        // A deadline of 0 means none was stored, and the watch then has no time limit.
        if (ids.isEmpty() || (deadline > 0 && System.currentTimeMillis() > deadline)) {
            return Result.success()
        }

        // Falls back to the default origin when no origin is stored or the stored value does not
        // parse.
        val site = parseSiteOrigin(prefs.getString("last_origin", "").orEmpty()) ?: SITE_ORIGIN_DEFAULT
        val api = app.http.api(site)
        var hadTransientFailure = false
        val pending = ArrayList<String>(ids.size)

        for (id in ids) {
            when (val result = remote { api.job(id) }) {
                is Remote.Ok -> {
                    // A response without a job, or with a blank id, drops that id from polling.
                    val job = result.value.job ?: continue
                    val jobId = job.id?.takeIf { it.isNotBlank() } ?: continue
                    if (job.isActive) pending.add(jobId) else JobAlerts.onFinished(
                        applicationContext,
                        job,
                    )
                }
                is Remote.Fail -> when {
                    // A 401 ends the whole round and reschedules nothing. Failure codes not listed
                    // below drop just that id.
                    result.code == 401 -> return Result.success()
                    // Rate limits, server errors and lost connections are retried later
                    result.code == 429 || result.code >= 500 || result.code == 0 -> {
                        hadTransientFailure = true
                        // Re-queues the requested id, because no job id came back from the server.
                        pending.add(id)
                    }
                    else -> Unit
                }
            }
        }

        if (pending.isEmpty()) return Result.success()
        val nextDelay = when {
            // Backs off to 30 s if any request in this round failed transiently, otherwise polls
            // again after 15 s.
            hadTransientFailure -> 30_000L
            else -> 15_000L
        }
        JobAlerts.continueWatch(applicationContext, pending, deadline, nextDelay)
        // Success is returned even when ids remain, because the next round is a separate appended
        // request.
        return Result.success()
    }
}
