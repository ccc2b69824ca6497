/*
 * Turns a push payload map into a studio job notification, or null when it does not qualify.
 */
@file:JvmName("StudioPushMessageKt")

package ru.welverix.studio.logic

fun studioPushMessage(data: Map<String, String>?): StudioPushMessage? {
    if (data?.get("type") != "studio_job") return null
    val jobId = data["job_id"].orEmpty().trim()
    val status = data["status"].orEmpty().trim()
    // Only a finished job, success or failed, with a nonblank id qualifies.
    if (jobId.isEmpty() || (status != "success" && status != "failed")) return null
    return StudioPushMessage(
        jobId = jobId,
        title = data["title"].orEmpty().trim().ifBlank { "Welverix Studio" },
        body = if (status == "success") "Готово" else publicMessage(data["body"]).ifBlank { "Ошибка" }.take(140),
    )
}
