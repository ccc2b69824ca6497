/*
 * Counts active jobs and decides whether a new submission is blocked. Video jobs form one group
 * and all other kinds form another, and a submission is blocked when the requested group or the
 * overall total reaches the limit.
 */
package ru.welverix.studio.logic

import ru.welverix.studio.data.StudioJob

const val MAX_ACTIVE_JOBS = 5
const val ACTIVE_JOBS_BLOCK_TEXT = "Уже 5 активных задач. Дождитесь завершения."
const val JOB_KIND_VIDEO = "video"
const val JOB_KIND_IMAGE = "image"

fun activeJobsTotal(jobs: List<StudioJob>): Int = jobs.count { it.isActive }

fun activeImageLikeJobs(jobs: List<StudioJob>): Int =
    jobs.count { it.isActive && it.kind != JOB_KIND_VIDEO }

fun activeVideoJobs(jobs: List<StudioJob>): Int =
    jobs.count { it.isActive && it.kind == JOB_KIND_VIDEO }

fun activeJobsForKind(jobs: List<StudioJob>, kind: String): Int =
    if (kind == JOB_KIND_VIDEO) activeVideoJobs(jobs) else activeImageLikeJobs(jobs)

fun activeJobsBlock(jobs: List<StudioJob>, kind: String): String? {
    val byKind = activeJobsForKind(jobs, kind)
    val total = activeJobsTotal(jobs)
    // With 3 active video jobs and 2 image jobs, the total of 5 blocks an image submission.
    if (byKind >= MAX_ACTIVE_JOBS || total >= MAX_ACTIVE_JOBS) {
        return ACTIVE_JOBS_BLOCK_TEXT
    }
    return null
}

fun activeJobsLabel(jobs: List<StudioJob>): String? {
    val total = activeJobsTotal(jobs)
    // Two active jobs give "2 / 5".
    return if (total > 0) "$total / $MAX_ACTIVE_JOBS" else null
}
