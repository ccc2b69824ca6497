/*
 * Turns a finished studio job back into a pre-filled form draft, and builds the short list of
 * display facts for a job card. reuseDraft checks the status and reads the job's http(s) input
 * links once, then sends the image, cutout or video case to its own builder. Each builder clamps
 * the prompt, the count and the inputs, and flags modelMissing when a loaded catalog lacks the
 * job's model. The private helpers at the end normalise links, trim prompts and label option
 * values.
 */
package ru.welverix.studio.logic

import ru.welverix.studio.data.CatalogResponse
import ru.welverix.studio.data.StudioJob

/** Преобразует завершённое задание в черновик формы для повторного запуска; иначе null. */
fun reuseDraft(job: StudioJob, catalog: CatalogResponse?): ReuseDraft? {
    // Jobs in any other status, such as queued or running, give null, so only finished jobs can be
    // reused.
    if (job.status != "success" && job.status != "failed") return null
    val inputs = httpUrls(job)
    return when (job.kind) {
        "video" -> videoDraft(job, catalog, inputs)
        "image" -> if (job.mode == "layers") {
            cutoutDraft(job, inputs)
        } else {
            imageDraft(job, catalog, inputs)
        }
        else -> null
    }
}

/** Человеческое имя videoMode. Неизвестное значение сохраняется как есть. */
fun videoModeLabel(value: String): String = when (value) {
    "normal" -> "Обычный"
    "fun" -> "Весёлый"
    "spicy" -> "Острый"
    else -> value
}

/**
 * Безопасные поля, уже описанные сохранённым заданием.
 */
fun jobDetailFacts(job: StudioJob): List<String> = buildList {
    // A blank value is skipped, and "auto", "adaptive" or "default" is shown as "Авто".
    job.aspectRatio.labeled()?.let(::add)
    job.resolution.labeled()?.let(::add)
    job.duration.durationFact()?.let(::add)
    job.videoMode?.trim()?.takeIf { it.isNotEmpty() }?.let { add(videoModeLabel(it)) }
    // A count of 3 adds "×3"; a count of 1 or less adds nothing.
    if (job.generationCount > 1) add("×${job.generationCount}")
    add(money(job.priceCharged))
    // A null or blank finishedAt falls back to createdAt, and a blank formatted result is not
    // added.
    formatWhen(job.finishedAt?.takeIf { it.isNotBlank() } ?: job.createdAt).takeIf { it.isNotBlank() }?.let(::add)
}

private fun imageDraft(
    job: StudioJob,
    catalog: CatalogResponse?,
    inputs: List<String>,
): ReuseDraft {
    // The image menu depends on whether the job had any inputs, so a model offered only without
    // inputs may not match here.
    val menu = catalog?.let { imageMenu(it, inputs.isNotEmpty()) }
    val exactModelId = job.modelId.orEmpty()
    val catalogChoice = menu?.choices?.firstOrNull { it.modelId == exactModelId }
    // Лимит входов берётся у найденной модели; если её нет, действует значение по умолчанию.
    val modelForLimit = catalog?.imageModels
        ?.firstOrNull { it.id == (catalogChoice?.modelId ?: exactModelId) }
    // modelMissing is set when the catalog loaded but the saved model is not in the menu. The
    // generation count is clamped, so 7 becomes 4 and 0 becomes 1.
    return ReuseDraft(
        target = ReuseTarget.Image,
        prompt = bounded(job.prompt, 5000),
        modelId = exactModelId,
        familyId = catalogChoice?.familyId.orEmpty(),
        versionId = catalogChoice?.versionId.orEmpty(),
        aspect = job.aspectRatio.orEmpty(),
        resolution = job.resolution.orEmpty(),
        duration = "",
        videoMode = "",
        count = job.generationCount.coerceIn(1, 4),
        inputUrls = inputs.take(maxInputImages(modelForLimit)),
        modelMissing = catalog != null && exactModelId.isNotBlank() && catalogChoice == null,
    )
}

/**
 * A cutout keeps only the first input, a fixed count of 1 and no family or version, and it never
 * reports a missing model.
 */
private fun cutoutDraft(job: StudioJob, inputs: List<String>): ReuseDraft =
    ReuseDraft(
        target = ReuseTarget.Cutout,
        prompt = bounded(job.prompt, CUTOUT_PROMPT_MAX),
        modelId = job.modelId.orEmpty(),
        familyId = "",
        versionId = "",
        aspect = "",
        resolution = "",
        duration = "",
        videoMode = "",
        count = 1,
        inputUrls = inputs.take(1),
        modelMissing = false,
    )

private fun videoDraft(
    job: StudioJob,
    catalog: CatalogResponse?,
    inputs: List<String>,
): ReuseDraft {
    val options = job.videoOptions
    val exactModelId = job.modelId.orEmpty()
    // Either saved video options or a "seedance-2" model id marks the job as advanced, which
    // changes its prompt limit and how inputs are used.
    val advancedRequest = options != null || exactModelId.startsWith("seedance-2")
    // Advanced drafts move inputs into frame fields instead of inputUrls; plain drafts keep at
    // most one input.
    val effectiveInputs = if (advancedRequest) emptyList() else inputs.take(1)
    val menu = catalog?.let { videoMenu(it, effectiveInputs.size) }
    val catalogChoice = menu?.choices?.firstOrNull { it.modelId == exactModelId }
    // The first frame comes from the options and, for an advanced job, falls back to the first
    // input.
    val stableFirst = options?.firstFrameUrl.httpUrl().ifBlank {
        if (advancedRequest) inputs.getOrNull(0).orEmpty() else ""
    }
    // Input two becomes the last frame only when there are no options; for example, model
    // "seedance-2-x" with inputs [a, b, c] and no options gives first frame a, last frame b and
    // empty inputUrls.
    val stableLast = options?.lastFrameUrl.httpUrl().ifBlank {
        if (advancedRequest && options == null) inputs.getOrNull(1).orEmpty() else ""
    }
    return ReuseDraft(
        target = ReuseTarget.Video,
        prompt = bounded(job.prompt, if (advancedRequest) 20000 else 4000),
        modelId = exactModelId,
        familyId = catalogChoice?.familyId.orEmpty(),
        versionId = catalogChoice?.versionId.orEmpty(),
        aspect = job.aspectRatio.orEmpty(),
        resolution = job.resolution.orEmpty(),
        duration = job.duration.orEmpty(),
        count = 1,
        inputUrls = effectiveInputs,
        modelMissing = catalog != null && exactModelId.isNotBlank() && catalogChoice == null,
        firstFrame = stableFirst,
        lastFrame = stableLast,
        referenceImages = options?.referenceImageUrls.orEmpty().map { it.httpUrl() }.filter { it.isNotBlank() },
        referenceVideos = options?.referenceVideoUrls.orEmpty().map { it.httpUrl() }.filter { it.isNotBlank() },
        referenceAudios = options?.referenceAudioUrls.orEmpty().map { it.httpUrl() }.filter { it.isNotBlank() },
        referenceVideoLengths = options?.referenceVideoLengths.orEmpty(),
        generateAudio = options?.generateAudio != false,
        webSearch = stableFirst.isBlank() && stableLast.isBlank() &&
            options?.referenceImageUrls.isNullOrEmpty() &&
            options?.referenceVideoUrls.isNullOrEmpty() &&
            options?.referenceAudioUrls.isNullOrEmpty() && options?.webSearch == true,
        videoMode = job.videoMode.orEmpty(),
    )
}

private fun String?.httpUrl(): String =
    orEmpty().trim().takeIf { it.startsWith("http://") || it.startsWith("https://") }.orEmpty()

private fun httpUrls(job: StudioJob): List<String> =
    job.inputUrls.orEmpty().map(String::trim).filter { it.startsWith("http://") || it.startsWith("https://") }

/**
 * The text is trimmed before it is cut to limit characters.
 */
private fun bounded(raw: String?, limit: Int): String = raw.orEmpty().trim().take(limit)

private fun String?.labeled(): String? {
    val value = this?.trim().orEmpty()
    if (value.isEmpty()) return null
    return when (value) {
        "auto", "adaptive", "default" -> "Авто"
        else -> value
    }
}

private fun String?.durationFact(): String? {
    val value = this?.trim().orEmpty()
    return when {
        value.isEmpty() -> null
        // "-1" is shown the same as "auto"; digits only, such as "5", become "5 с"; any other text
        // is shown as it is.
        value == "auto" || value == "default" || value == "-1" -> "Авто"
        value.all(Char::isDigit) -> "$value с"
        else -> value
    }
}
