package ru.welverix.studio.logic

/**
 * Заменяет отправленную в задание ссылку сохранённой http(s)-копией;
 * в остальных случаях возвращает link без изменений.
 */
fun keepDurableLink(link: KeptLink, sent: String, stored: String?): KeptLink {
    val staleUrl = link.url
    // Заменяется только та ссылка, которая была отправлена.
    if (staleUrl.isNullOrBlank() || staleUrl != sent) return link
    // A null or blank stored value trims to empty, fails the scheme check and leaves the link
    // unchanged.
    val durable = stored?.trim().orEmpty()
    // Принимаем только настоящий http(s)-URL, отличный от текущего.
    if (!durable.startsWith("http://") && !durable.startsWith("https://") || durable == link.url) return link
    // Предпросмотр обновляется, только если он совпадал с отправленной ссылкой.
    val durablePreview = if (link.preview == sent) durable else link.preview
    // The returned url is always an http(s) address.
    return KeptLink(durable, durablePreview)
}

/** Короткая форма для одиночной ссылки. */
fun keepDurableUrl(current: String?, sent: String, stored: String?): String? =
    keepDurableLink(KeptLink(current, current.orEmpty()), sent, stored).url
