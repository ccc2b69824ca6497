package ru.welverix.studio.logic

import ru.welverix.studio.data.LibraryFolder
import ru.welverix.studio.data.LibraryItem

/**
 * Pure helpers for the Library tab: view/title text, page merging,
 * selection toggling, thumbnail URL selection, and dialog wording.
 */

const val LIBRARY_MOVE_LIMIT = 100
const val LIBRARY_FOLDER_CAP = 30
const val LIBRARY_NAME_MAX = 80
const val LIBRARY_PAGE = 40

/** Thumbnail width requested for site reference media. */
const val LIBRARY_THUMB_WIDTH = 320

/** Sentinel view selections that are not a folder id. */
const val LIBRARY_VIEW_UPLOADS = "uploads"
const val LIBRARY_VIEW_RESULTS = "results"

const val LIBRARY_ITEM_UPLOAD = "upload"
const val LIBRARY_ITEM_RESULT = "result"

/** Shelf title shown for the selected view. */
fun libraryShelfTitle(view: String, folders: List<LibraryFolder>): String = when (view) {
    // The sentinels are checked before the folder lookup, so a folder whose id is "results" or
    // "uploads" shows the sentinel title.
    LIBRARY_VIEW_RESULTS -> "Результаты"
    LIBRARY_VIEW_UPLOADS -> "Загрузки"
    else -> folders.firstOrNull { it.id == view }?.name?.trim().orEmpty().ifEmpty { "Загрузки" }
}

/**
 * Append [incoming] after [current], skipping blank ids and ids already present.
 */
fun mergeLibraryPage(current: List<LibraryItem>, incoming: List<LibraryItem>): List<LibraryItem> {
    // Current items are kept as they are, even with blank or repeated ids; only incoming items are
    // filtered.
    val seen = current.mapTo(HashSet()) { it.id }.filterTo(HashSet()) { it.isNotBlank() }
    val result = current.toMutableList()
    for (item in incoming) {
        val id = item.id.trim()
        // add() returns false for a repeat, so the first occurrence wins, even within one incoming
        // page. Kept items retain their untrimmed id.
        if (id.isEmpty() || !seen.add(id)) continue
        result.add(item)
    }
    return result
}

/** Toggle [id] in the selection set, refusing to grow past the move limit. */
fun toggleLibrarySelection(selected: Set<String>, id: String): Set<String> {
    val key = id.trim()
    if (key.isEmpty()) return selected
    return when {
        // Removal is allowed even at the limit. Adding stops once the set holds 100 ids.
        key in selected -> selected - key
        selected.size >= LIBRARY_MOVE_LIMIT -> selected
        else -> selected + key
    }
}

fun librarySelectionFull(selected: Set<String>): Boolean = selected.size >= LIBRARY_MOVE_LIMIT

/**
 * Resolve a possibly site-relative media path against [origin].
 * Already-absolute URLs pass through untouched.
 */
fun libraryAbsoluteUrl(raw: String?, origin: String): String {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) return ""
    // The scheme match is case-sensitive.
    if (value.startsWith("http://") || value.startsWith("https://")) return value
    // Trailing slashes are stripped so that origin plus "/a.png" joins with a single slash.
    val base = origin.trim().trimEnd('/')
    return when {
        // Paths without a leading slash are returned unchanged.
        value.startsWith("/") && base.isEmpty() -> value
        value.startsWith("/") -> base + value
        else -> value
    }
}

/** Site reference-media route. */
private const val SITE_REFERENCE_FILE_PATH = "/api/studio/references/"

/**
 * Thumbnail URL for a grid cell. Prefers the provided [LibraryItem.thumbUrl].
 * Results use their derived grid preview, falling back to the original URL; site
 * references get the same media route scaled with `w=320`; anything else keeps its
 * original URL.
 */
fun libraryThumbUrl(item: LibraryItem): String {
    val provided = item.thumbUrl?.trim().orEmpty()
    if (provided.isNotEmpty()) return provided
    val full = item.previewUrl?.trim().orEmpty()
    if (full.isEmpty()) return ""
    return if (item.kind == LIBRARY_ITEM_RESULT) {
        // If the preview cannot be derived, the original URL is used.
        gridPreviewUrl(full).ifEmpty { full }
    } else if (full.contains(SITE_REFERENCE_FILE_PATH)) {
        // Uses '&' when the URL already has a query.
        full + (if ('?' in full) '&' else '?') + "w=$LIBRARY_THUMB_WIDTH"
    } else {
        full
    }
}

/** Original (full-size) URL, usable as a fallback for the thumbnail. */
fun libraryFallbackUrl(item: LibraryItem): String = item.previewUrl?.trim().orEmpty()

/**
 * A negative count shows as 0.
 */
fun libraryDeleteTitle(count: Int): String = "Удалить ${count.coerceAtLeast(0)} фото?"

fun librarySelectionLabel(count: Int): String = "Выбрано: ${count.coerceAtLeast(0)}"
