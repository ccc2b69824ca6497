/*
 * Checks whether a downloadable app file is newer than the installed build, and reduces a name
 * given by the server to a plain file name.
 */
package ru.welverix.studio.logic

internal fun isNewerAppFile(
    available: Boolean,
    downloadUrl: String,
    fileUpdatedAt: Long,
    installedAt: Long,
): Boolean =
    available &&
            downloadUrl.isNotBlank() &&
            fileUpdatedAt > 0L &&
            fileUpdatedAt > installedAt

internal fun safeUpdateFileName(raw: String): String {
    val name = raw.trim()
    // Any path separator, "..", a blank name or a name not ending in .apk gets the fixed fallback
    // name, as do control or reserved characters below.
    if (name.isEmpty() || "/" in name || "\\" in name || ".." in name || !name.endsWith(".apk", ignoreCase = true)) {
        return "welverix-studio.apk"
    }
    if (name.any { it < ' ' || it in ":*?\"<>|" }) {
        return "welverix-studio.apk"
    }
    return name
}
