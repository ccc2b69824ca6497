/*
 * Turns finished generation jobs into system notifications and drives the background work chain
 * that polls for them. watch starts a fresh unique chain with ids and a 45-minute deadline. Each
 * GenerationWatchWorker round decodes them with readIds and readDeadline, then appends the next
 * round through continueWatch. onFinished filters a job down to a title and text, and show posts
 * it at most once per job id. Settings live in the "studio_state" preferences: the enable flag,
 * the asked-once flag, and the set of already notified ids.
 */
package ru.welverix.studio.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import ru.welverix.studio.MainActivity
import ru.welverix.studio.R
import ru.welverix.studio.data.StudioJob
import ru.welverix.studio.logic.publicMessage
import java.util.concurrent.TimeUnit

/** Системные push для завершённых generation jobs. */
object JobAlerts {
    /**
     * Intent extra that carries the job id to MainActivity when the notification is tapped.
     */
    const val EXTRA_JOB = "studio_job_id"
    const val WORK_NAME = "studio-generation-watch"

    private const val CHANNEL = "studio_ready"
    private const val KEY_ENABLED = "notify_ready"
    private const val KEY_PROMPTED = "notify_prompted"
    private const val KEY_SEEN = "notify_seen_jobs"
    private const val KEY_IDS = "job_ids"
    private const val KEY_DEADLINE = "deadline"

    /**
     * Serializes the read-modify-write of the seen-ids set between concurrent callers in this
     * process.
     */
    private val sendLock = Any()

    /**
     * Defaults to true, so alerts stay on until explicitly turned off.
     */
    fun enabled(prefs: SharedPreferences): Boolean = prefs.getBoolean(KEY_ENABLED, true)

    fun setEnabled(prefs: SharedPreferences, value: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, value).apply()
    }

    /**
     * Only true on API 33+ when alerts are on, the user was never asked, and POST_NOTIFICATIONS is
     * not yet granted.
     */
    fun shouldAsk(context: Context, prefs: SharedPreferences): Boolean =
        enabled(prefs) &&
            !prefs.getBoolean(KEY_PROMPTED, false) &&
            Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED

    /**
     * Below API 33 there is no runtime permission, so alerts stay enabled whatever granted says.
     * On 33+ a denial switches them off.
     */
    fun markPrompted(prefs: SharedPreferences, granted: Boolean) {
        prefs.edit()
            .putBoolean(KEY_PROMPTED, true)
            .putBoolean(KEY_ENABLED, granted || Build.VERSION.SDK_INT < 33)
            .apply()
    }

    fun onFinished(context: Context, job: StudioJob) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("studio_state", Context.MODE_PRIVATE)
        if (!enabled(prefs)) return

        val jobId = job.id?.trim().orEmpty()
        if (jobId.isEmpty()) return
        val success = job.status == "success"
        val failure = job.status == "failed"
        // Only "success" and "failed" produce a notification. Any other status, such as one still
        // running, is ignored.
        if (!success && !failure) return

        // A failure's text is the public message cut to 120 characters, or "Ошибка" if that
        // message is blank.
        val title = job.modelName?.takeIf { it.isNotBlank() } ?: "Example Art"
        val text = when {
            success -> "Готово"
            else -> publicMessage(job.error).takeIf { it.isNotBlank() }?.take(120) ?: "Ошибка"
        }
        show(context, jobId, title, text)
    }

    /**
     * Posts the alert for [jobId] once; it opens [MainActivity] on that job. Shared by the
     * background watch and pushed messages.
     */
    fun show(context: Context, jobId: String, title: String, body: String) {
        // Without permission this returns before the id is marked seen, so the job can still be
        // announced once permission is granted.
        val prefs = context.applicationContext.getSharedPreferences("studio_state", Context.MODE_PRIVATE)
        if (Build.VERSION.SDK_INT >= 33) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }

        // Remembers the last 80 notified jobs so each one is announced only once
        synchronized(sendLock) {
            val seen = prefs.getStringSet(KEY_SEEN, emptySet()).orEmpty()
            // Returning inside synchronized releases the lock. A repeat call for the same job
            // posts nothing.
            if (jobId in seen) return
            // Caps the set at 80 ids: with 80 stored, adding one gives 81 and takeLast drops one,
            // chosen by the set's iteration order.
            val trimmed = (seen + jobId).toList().takeLast(80).toSet()
            prefs.edit().putStringSet(KEY_SEEN, trimmed).apply()
        }

        // Runs on every post; creating a channel that already exists is allowed by the platform.
        ensureChannel(context)
        val open = Intent(context, MainActivity::class.java).apply {
            // If MainActivity is already on top, it gets the intent through onNewIntent instead of
            // a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_JOB, jobId)
        }
        // The request code is per job, so each job's PendingIntent keeps its own extra under
        // FLAG_UPDATE_CURRENT.
        val pending = PendingIntent.getActivity(
            context,
            jobId.hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val note = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_studio)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Uses the same per-job id as the PendingIntent, so posting again for a job replaces its
        // notification.
        NotificationManagerCompat.from(context).notify(jobId.hashCode(), note)
    }

    fun watch(context: Context, ids: List<String>) {
        // Trims the ids, drops blanks and removes duplicates. An empty result cancels any running
        // watch.
        val distinctIds = ids.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val workManager = WorkManager.getInstance(context)
        if (distinctIds.isEmpty()) {
            workManager.cancelUniqueWork(WORK_NAME)
            return
        }
        val input = workDataOf(
            KEY_IDS to distinctIds.joinToString(","),
            KEY_DEADLINE to System.currentTimeMillis() + 45 * 60_000L,
        )
        val request = OneTimeWorkRequestBuilder<GenerationWatchWorker>()
            .setInputData(input)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // REPLACE cancels any existing chain, so only these ids are watched from now on.
        workManager.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    fun continueWatch(context: Context, ids: List<String>, deadline: Long, delayMs: Long) {
        // Past the deadline or with no ids left, nothing is enqueued and the chain ends.
        if (ids.isEmpty() || System.currentTimeMillis() > deadline) return
        val input = workDataOf(
            KEY_IDS to ids.joinToString(","),
            KEY_DEADLINE to deadline,
        )
        val request = OneTimeWorkRequestBuilder<GenerationWatchWorker>()
            .setInputData(input)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // APPEND queues this request after the currently running worker that calls it, so the next
        // round starts once this one succeeds.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.APPEND,
            request,
        )
    }

    fun stopWatch(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }

    /**
     * Reverses the comma join. A missing value gives an empty list, which the worker treats as
     * nothing to do.
     */
    fun readIds(data: Data): List<String> =
        data.getString(KEY_IDS).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Returns 0 when the key is absent, which the worker reads as no deadline.
     */
    fun readDeadline(data: Data): Long = data.getLong(KEY_DEADLINE, 0)

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Готовые генерации",
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }
}
