/*
 * Rewrites raw provider error and status text for users. publicMessage tests lowercase keyword
 * groups in fixed order and returns a preset Russian message for the first hit; otherwise the
 * trimmed text passes through unchanged. publicStatus blanks any status containing provider
 * markers.
 */
package ru.welverix.studio.logic

/**
 * Lookarounds keep kie and polza to whole Latin words, so "skier" does not match.
 */
private val providerMarkers = Regex(
    "(?<![a-z])(kie|polza)(?![a-z])|kie\\.ai|api\\.|taskid|createtask|recordinfo|traceback|http\\s*\\d{3}",
    RegexOption.IGNORE_CASE,
)
private val latinOnly = Regex("")

/** Map a provider/ops message to a user-facing Russian message. */
fun publicMessage(raw: String?): String {
    val text = raw.orEmpty().trim()
    if (text.isEmpty()) return ""
    val low = text.lowercase()
    if (
        low.contains("not within the range") ||
        low.contains("allowed options")
    ) return "Параметры не поддерживаются этой моделью"
    // Runs after the range check, so "policy not within the range" gets the parameter message.
    if (listOf("sensitive", "policy", "flagged", "safety", "prohibited", "moderation")
            .any { it in low }
    ) return "Запрос отклонён фильтром контента. Измените описание или фото"
    if (low.contains("timeout") || low.contains("timed out"))
        return "Генерация заняла слишком много времени. Попробуйте ещё раз"
    if (low.contains("credit") || low.contains("insufficient"))
        return "Генерация временно недоступна"
    if (providerMarkers.containsMatchIn(text) || latinOnly.matches(text))
        return "Не удалось сгенерировать. Попробуйте ещё раз"
    return text
}

/** Status text: hidden when it contains provider markers. */
fun publicStatus(raw: String?): String {
    val text = raw.orEmpty().trim()
    return if (providerMarkers.containsMatchIn(text)) "" else text
}
