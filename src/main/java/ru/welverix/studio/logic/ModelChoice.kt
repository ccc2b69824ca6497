package ru.welverix.studio.logic

/** Один вариант модели в меню выбора. */
data class ModelChoice(
    val familyId: String,
    val familyName: String,
    val versionId: String,
    val versionLabel: String,
    val modelId: String,
    val iconUrl: String? = null,
)
