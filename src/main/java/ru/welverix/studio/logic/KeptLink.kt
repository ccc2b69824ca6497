package ru.welverix.studio.logic

/** Ссылка на вход формы и значение для его предпросмотра. */
data class KeptLink(
    val url: String?,
    val preview: String,
)
