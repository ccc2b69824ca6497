package ru.welverix.studio.logic

import java.util.Locale
import ru.welverix.studio.data.ImageModel
import ru.welverix.studio.data.VideoModel

/** Formats the amount and drops a trailing ".00". */
fun money(value: Double): String =
    String.format(Locale.US, "%.2f", value).replace(Regex("\\.00$"), "")

/** Free generations left for the model. No limit → 0 (paid). */
fun freeRemaining(model: ImageModel?, used: Map<String, Int>): Int {
    val limit = model?.freeLimit ?: return 0
    if (limit <= 0) return 0
    return (limit - (used[model.id.orEmpty()] ?: 0)).coerceAtLeast(0)
}

fun imageQuote(model: ImageModel, count: Int, resolution: String, used: Map<String, Int>): ImageQuote {
    // Resolution prices affect the priced total, not display only.
    var unit = model.userPrice
    model.resolutionPrices?.let { rp -> if (model.supportsResolution && rp.containsKey(resolution)) rp[resolution]?.let { unit = it } }
    val free = freeRemaining(model, used)
    var total = 0.0
    for (i in 0 until count.coerceIn(1, 4)) {
        if (i < free) continue
        total += if (unit == 0.0 && model.priceAfterLimit != 0.0) model.priceAfterLimit else unit
    }
    return ImageQuote(total, free)
}

fun imagePriceText(model: ImageModel, count: Int, resolution: String, used: Map<String, Int>): String {
    val q = imageQuote(model, count, resolution, used)
    if (q.freeLeft > 0 && q.total == 0.0) return "Бесплатно · осталось ${q.freeLeft}"
    val base = money(q.total)
    return if (q.freeLeft > 0) "$base · осталось ${q.freeLeft}" else base
}

fun calcPriceRub(tokens: Double): Double =
    Math.rint(tokens * 48.96) / 100.0

/** Video price. Seedance uses per-resolution credit_rates: "output" without references,
 *  "with_video" when video references are present; then the billed length is the duration plus
 *  referenceVideoSeconds. Duration "-1"/"auto"/"default" is priced as durationMax.
 *  Other models use the fixed prices table by duration and resolution. */
fun videoPrice(
    model: VideoModel,
    duration: String,
    resolution: String,
    referenceVideoSeconds: Double = 0.0,
): Double {
    val rates = model.creditRates?.get(resolution)
    if (model.seedance && rates != null) {
        val dur = when (duration) {
            "-1", "auto", "default" -> model.durationMax.toDouble()
            else -> duration.toDoubleOrNull() ?: 0.0
        }
        val withVideo = referenceVideoSeconds > 0.0
        val rate = (if (withVideo) rates["with_video"] else null) ?: rates["output"] ?: 0.0
        val billed = if (withVideo) dur + referenceVideoSeconds else dur
        return calcPriceRub(rate * billed)
    }
    return model.prices?.get(duration)?.get(resolution) ?: 0.0
}

fun videoPriceText(
    model: VideoModel,
    duration: String,
    resolution: String,
    referenceVideoSeconds: Double = 0.0,
): String {
    val p = videoPrice(model, duration, resolution, referenceVideoSeconds)
    return if (p > 0) money(p) else ""
}

fun formatWhen(iso: String?): String {
    val src = iso.orEmpty().trim()
    if (src.length < 16) return src
    val day = src.substring(0, 10)
    val time = src.substring(11, 16)
    val parts = day.split("-")
    if (parts.size != 3) return "$day $time"
    return "${parts[2]}.${parts[1]}.${parts[0]} $time"
}
