package ru.welverix.studio.logic

private const val HTTPS_PREFIX = "https://"

/**
 * Derives the `<stem>-preview.webp` sibling of a result image URL, keeping its query string.
 * Returns "" for anything that is not an absolute `https://<host>/<dir>/<stem>.<ext>`
 * URL with an alphanumeric extension.
 */
fun gridPreviewUrl(raw: String): String {
    val url = raw.trim()
    if (url.length <= HTTPS_PREFIX.length || !url.startsWith(HTTPS_PREFIX, ignoreCase = true)) return ""

    // Split the query string off first so it is preserved verbatim.
    val queryIdx = url.indexOf('?')
    val base = if (queryIdx >= 0) url.substring(0, queryIdx) else url
    val query = if (queryIdx >= 0) url.substring(queryIdx) else ""

    // The search starts after the scheme, so a URL with only a host yields "".
    val pathStart = base.indexOf('/', HTTPS_PREFIX.length)
    if (pathStart < 0) return ""
    val path = base.substring(pathStart)

    val slash = path.lastIndexOf('/')
    if (slash < 0 || slash == path.lastIndex) return ""
    val file = path.substring(slash + 1)
    val dot = file.lastIndexOf('.')
    // dot <= 0 rejects names like ".png"; a trailing dot is rejected too.
    if (dot <= 0 || dot == file.lastIndex) return ""

    val ext = file.substring(dot + 1)
    if (ext.isBlank() || !ext.all { it.isLetterOrDigit() }) return ""
    val stem = file.substring(0, dot)

    // Only the last extension is replaced: "/img/a.b.png?v=2" becomes "/img/a.b-preview.webp?v=2".
    return base.substring(0, pathStart) + path.substring(0, slash + 1) + stem + "-preview.webp" + query
}
