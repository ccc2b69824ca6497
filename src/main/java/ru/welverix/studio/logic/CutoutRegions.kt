package ru.welverix.studio.logic

import kotlin.math.max
import kotlin.math.min
import ru.welverix.studio.data.ImageModel

/** Side length of the region coordinate space. */
const val CUTOUT_SCALE = 1000

/** Drop nearly-degenerate drags so a stray tap never becomes a region. */
const val CUTOUT_MIN_SIDE = 8

/** Prompt length cap. */
const val CUTOUT_PROMPT_MAX = 5000

val CUTOUT_DEFAULT_RESOLUTIONS = listOf("auto", "1K", "1.5K", "2K")

fun cutoutRegionFromPoints(id: Long, ax: Int, ay: Int, bx: Int, by: Int): CutoutRegion? {
    // Corners may arrive in any order; they are ordered first, then clamped to 0…1000.
    val x1 = min(ax, bx).coerceIn(0, CUTOUT_SCALE)
    val x2 = max(ax, bx).coerceIn(0, CUTOUT_SCALE)
    val y1 = min(ay, by).coerceIn(0, CUTOUT_SCALE)
    val y2 = max(ay, by).coerceIn(0, CUTOUT_SCALE)
    // The size check runs after clamping, so a drag from x=995 to x=1200 becomes 995…1000, only 5
    // wide, and returns null.
    if (x2 - x1 < CUTOUT_MIN_SIDE || y2 - y1 < CUTOUT_MIN_SIDE) return null
    return CutoutRegion(id = id, x1 = x1, y1 = y1, x2 = x2, y2 = y2)
}

/** Assemble the prompt from drawn regions plus the optional free-text note. */
fun cutoutPrompt(regions: List<CutoutRegion>, note: String): String {
    val cleanNote = note.trim()
    // Regions built directly are checked again here. Numbering counts only the kept regions.
    val drawn = regions.filter { it.width >= CUTOUT_MIN_SIDE && it.height >= CUTOUT_MIN_SIDE }
    // With no usable regions the prompt is just the note, which may be "".
    if (drawn.isEmpty()) return cleanNote
    val subjects = drawn.mapIndexed { index, region ->
        val label = region.label.trim().ifEmpty { "region ${index + 1}" }
        "$label <bbox>${region.x1} ${region.y1} ${region.x2} ${region.y2}</bbox>"
    }.joinToString(" and ")
    // For example: "Separate cat <bbox>10 20 300 400</bbox> and region 2 <bbox>…</bbox> into
    // independent layers".
    val prompt = "Separate $subjects into independent layers"
    return if (cleanNote.isEmpty()) prompt else "$prompt. $cleanNote"
}

fun cutoutPromptTooLong(prompt: String): Boolean = prompt.length > CUTOUT_PROMPT_MAX

/**
 * Resolution tiers offered before submit, sourced from the model.
 * Empty or blank model data degrades to a default list, with "auto" moved first.
 */
fun cutoutResolutionOptions(model: ImageModel?): List<String> {
    // A null model gives an empty list, not the defaults.
    if (model == null) return emptyList()
    val available = model.supportedResolutions
        .orEmpty()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .ifEmpty { CUTOUT_DEFAULT_RESOLUTIONS }
    // Only "auto" is moved; the other tiers keep the model's order, duplicates included.
    return if ("auto" in available) listOf("auto") + available.filter { it != "auto" } else available
}

/** Selection snapped into the currently available options. */
fun cutoutResolutionOrDefault(model: ImageModel?, picked: String): String {
    val options = cutoutResolutionOptions(model)
    // With no options, any non-blank pick is kept. An unknown pick falls back to the first option,
    // or "" when there is none.
    if (picked.isNotBlank() && (options.isEmpty() || picked in options)) return picked
    return options.firstOrNull().orEmpty()
}
