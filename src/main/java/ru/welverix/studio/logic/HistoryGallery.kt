/*
 * Turns studio jobs into history gallery tiles and builds the Russian labels shown around them.
 * historyTiles emits one tile per usable result URL, or a single placeholder tile when a job has
 * none. Tiles are keyed by job id plus index, and the other helpers decide selection, failure text
 * and delete-dialog wording.
 */
package ru.welverix.studio.logic

import ru.welverix.studio.data.StudioJob

fun historyTileKey(tile: HistoryTile): String = "${tile.jobId}:${tile.imageIndex}"

fun historyTiles(jobs: List<StudioJob>): List<HistoryTile> {
    val out = mutableListOf<HistoryTile>()
    for (job in jobs) {
        // Jobs with a null or blank id are skipped, so every tile key has a non-empty job part.
        val id = job.id?.trim().orEmpty()
        if (id.isEmpty()) continue
        // Only trimmed http or https entries count, so a job whose entries are all other strings
        // becomes a placeholder.
        val urls = (job.resultUrls ?: emptyList())
            .map { it.trim() }
            .filter { it.startsWith("http://") || it.startsWith("https://") }
        val video = job.kind == "video"
        if (urls.isNotEmpty()) {
            urls.forEachIndexed { i, url ->
                out.add(
                    HistoryTile(
                        jobId = id,
                        imageIndex = i,
                        url = url,
                        failed = false,
                        active = false,
                        video = video,
                    )
                )
            }
        } else if (job.isActive) {
            out.add(HistoryTile(id, 0, null, false, true, video))
        } else {
            // no usable URLs and no longer active: shown as a failed tile
            out.add(HistoryTile(id, 0, null, true, false, video))
        }
    }
    return out
}

fun canSelectHistoryJob(job: StudioJob): Boolean {
    return !job.id.isNullOrBlank() && !job.isActive
}

fun historyFailureReason(job: StudioJob?): String {
    val msg = publicMessage(job?.error)
    if (msg.isNotBlank()) return msg
    return when (job?.status) {
        "failed" -> "Не удалось сгенерировать"
        else -> "Нет изображения"
    }
}

fun historyDeleteTitle(count: Int): String =
    "Удалить ${historyGenerationPhrase(count)}?"

fun historyGenerationPhrase(count: Int): String {
    val n = count.coerceAtLeast(0)
    val tail = when {
        // The 11..14 check comes first, so 11 gives генераций rather than генерацию; 21 gives
        // генерацию and 23 gives генерации.
        n % 100 in 11..14 -> "генераций"
        n % 10 == 1 -> "генерацию"
        n % 10 in 2..4 -> "генерации"
        else -> "генераций"
    }
    return "$n $tail"
}
