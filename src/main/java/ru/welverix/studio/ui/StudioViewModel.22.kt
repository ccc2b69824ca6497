package ru.welverix.studio.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import ru.welverix.studio.data.StudioJob

// Helpers that upsert a job into a list and map a blocked-access message to a display
// text, plus the nested Uploaded data holder.
class StudioViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Defaults are the state before the access check finishes: no user, status "checking", not
     * busy.
     */
    data class UiState(
        val currentUser: AuthUser? = null,
        val accessStatus: String = "checking",
        val accessLabel: String = "Проверка доступа…",
        val isAdmin: Boolean = false,
        val billing: BillingSnapshot? = null,
        val jobs: List<StudioJob> = emptyList(),
        val results: List<StudioResult> = emptyList(),
        val administrators: List<AdminRecord> = emptyList(),
        val adminUsers: List<AdminUserSummary> = emptyList(),
        val isBusy: Boolean = false,
        val activeJobLabel: String? = null,
        val statusMessage: String = "Начните работу в студии.",
        val errorMessage: String? = null,
        val authErrorMessage: String? = null,
        val authMessage: String? = null,
        val adminMessage: String? = null
    )

    private val client = SupabaseStudioClient(application)
    private val configuration = StudioConfiguration.loadCurrent(application)
    private val adminRepository = StudioAdminRepository(configuration, client)

    private companion object

    
// Replaces the job with the same id in place, or puts it at the front when it is new.
private fun upsert(jobs: List<StudioJob>, job: StudioJob): List<StudioJob> {
    // A job without an id is never added; the same list comes back unchanged.
    val id = job.id ?: return jobs
    // Every entry sharing the id is replaced, so duplicates stay duplicated, and the other jobs
    // keep their order.
    return if (jobs.any { it.id == id }) jobs.map { if (it.id == id) job else it } else listOf(job) + jobs
}

/**
 * Only the bare word "blocked", in any case and with surrounding spaces (e.g. " BLOCKED "), is
 * swapped for the display text; any other message passes through as is.
 */
private fun displayBlocked(message: String): String =
    if (message.trim().equals("blocked", ignoreCase = true)) "Ваш доступ к сайту заблокирован." else message

private data class Uploaded(val url: String, val seconds: Double, val kind: String)
}
