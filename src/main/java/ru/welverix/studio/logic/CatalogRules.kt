package ru.welverix.studio.logic

import ru.welverix.studio.data.CatalogResponse
import ru.welverix.studio.data.ImageModel
import ru.welverix.studio.data.StudioJob
import ru.welverix.studio.data.VideoModel

// --- image ----------------------------------------------------------------

// Tall aspects for which "gpt-image-2-5-" models are offered the 1K tier only.
private val GPT_IMAGE_25_TALL_RATIOS = setOf("27:16", "16:27", "9:8", "8:9")

fun imageModelsFor(catalog: CatalogResponse, hasPhotos: Boolean): List<ImageModel> {
    // Cutout model ids are excluded from the general image list even when their entries carry no
    // dedicated flag.
    val dedicated = catalog.cutoutModels.orEmpty().mapNotNull { it.id?.takeIf(String::isNotBlank) }.toSet()
    return catalog.imageModels.orEmpty().filter { m ->
        val id = m.id.orEmpty()
        id.isNotBlank() &&
            !m.dedicatedTool &&
            !m.layerDecomposition &&
            id !in dedicated &&
            if (hasPhotos) m.supportsEdit else m.supportsGeneration
    }
}

/**
 * The cutout model: the first `catalog.cutoutModels` entry with an id; otherwise
 * the first `layer_decomposition` image model with an id.
 */
fun cutoutModel(catalog: CatalogResponse): ImageModel? =
    catalog.cutoutModels.orEmpty().firstOrNull { !it.id.isNullOrBlank() }
        ?: catalog.imageModels.orEmpty().firstOrNull { it.layerDecomposition && !it.id.isNullOrBlank() }

// --- video ----------------------------------------------------------------

fun videoModelsFor(catalog: CatalogResponse, hasPhotos: Boolean): List<VideoModel> {
    val list = if (hasPhotos) catalog.videoI2v else catalog.videoT2v
    return list.orEmpty().filter { !it.id.isNullOrBlank() }
}

// --- model picker (families) ----------------------------------------------

/**
 * Builds the image model dropdown from the `catalog.image_families` tree: one
 * choice per version whose edit model (photos attached) or generation model is
 * among [imageModelsFor]. Falls back to the flat [imageModelsFor] list when no
 * family entry applies.
 */
fun imageMenu(catalog: CatalogResponse, hasPhotos: Boolean): ModelMenu {
    // Family entries are limited to ids the flat filter keeps, so a family can never surface a
    // dedicated, layer-decomposition or cutout model.
    val available = imageModelsFor(catalog, hasPhotos).mapNotNull { it.id }.toSet()
    val choices = catalog.imageFamilies.orEmpty().flatMap { family ->
        val familyId = family.id.orEmpty()
            .takeIf(String::isNotBlank) ?: return@flatMap emptyList()
        family.versionModels.orEmpty().mapNotNull { version ->
            val versionId = version.id.orEmpty()
            val modelId =
                (if (hasPhotos) version.editModelId else version.generationModelId)?.takeIf(String::isNotBlank)
            if (versionId.isBlank() || modelId == null) return@mapNotNull null
            if (modelId !in available) return@mapNotNull null
            ModelChoice(
                familyId = familyId,
                familyName = family.name?.takeIf(String::isNotBlank) ?: familyId,
                versionId = versionId,
                versionLabel = version.label?.takeIf(String::isNotBlank) ?: versionId,
                modelId = modelId,
                iconUrl = family.iconUrl?.takeIf(String::isNotBlank),
            )
        }
    }
    // Family mode is used only when at least one family entry survives the filters. In the flat
    // fallback, familyId, versionId and modelId all equal the model id, so pickModelChoice can
    // still match a saved id.
    if (choices.isNotEmpty()) return ModelMenu(grouped = true, choices = choices)
    // Fallback: flat model list.
    val flat = imageModelsFor(catalog, hasPhotos).mapNotNull { m ->
        val id = m.id ?: return@mapNotNull null
        val name = m.name?.takeIf(String::isNotBlank) ?: id
        ModelChoice(familyId = id, familyName = name, versionId = id, versionLabel = name, modelId = id)
    }
    return ModelMenu(grouped = false, choices = flat)
}

/**
 * Builds the video model dropdown from the `catalog.video_families` tree: one
 * choice per variant whose T2V model (no photos) or I2V model (photos attached,
 * capped by the variant's max image count) is among [videoModelsFor]. Falls back
 * to the flat [videoModelsFor] list when no family entry applies.
 */
fun videoMenu(catalog: CatalogResponse, photoCount: Int): ModelMenu {
    // Zero or negative counts both select text-to-video.
    val i2v = photoCount > 0
    // Only offer cells whose model is in the flat list for this mode.
    val available = videoModelsFor(catalog, i2v).mapNotNull { it.id }.toSet()
    val choices = catalog.videoFamilies.orEmpty().flatMap { family ->
        val familyId = family.id.orEmpty()
            .takeIf(String::isNotBlank) ?: return@flatMap emptyList()
        family.variants.orEmpty().mapNotNull { variant ->
            val versionId = variant.id.orEmpty()
            val modelId =
                (if (i2v) variant.i2vModelId else variant.t2vModelId)?.takeIf(String::isNotBlank)
            if (versionId.isBlank() || modelId == null) return@mapNotNull null
            // In i2v mode the variant also caps the photo count.
            if (i2v && photoCount > variant.i2vMaxImages) return@mapNotNull null
            if (modelId !in available) return@mapNotNull null
            ModelChoice(
                familyId = familyId,
                familyName = family.name?.takeIf(String::isNotBlank) ?: familyId,
                versionId = versionId,
                versionLabel = variant.label?.takeIf(String::isNotBlank) ?: versionId,
                modelId = modelId,
                iconUrl = family.iconUrl?.takeIf(String::isNotBlank),
            )
        }
    }
    if (choices.isNotEmpty()) return ModelMenu(grouped = true, choices = choices)
    // Fallback: flat model list.
    val flat = videoModelsFor(catalog, i2v).mapNotNull { m ->
        val id = m.id ?: return@mapNotNull null
        val name = m.name?.takeIf(String::isNotBlank) ?: id
        ModelChoice(familyId = id, familyName = name, versionId = id, versionLabel = name, modelId = id)
    }
    return ModelMenu(grouped = false, choices = flat)
}

/**
 * Picks a menu entry matching a previously-selected model: same family and
 * version, else same family, else same model id, else the first entry.
 */
fun pickModelChoice(
    choices: List<ModelChoice>,
    familyId: String,
    versionId: String,
    modelId: String,
): ModelChoice? {
    // The result is null only for an empty list. Otherwise the first entry is the last resort.
    if (choices.isEmpty()) return null
    return choices.firstOrNull { it.familyId == familyId && it.versionId == versionId }
        ?: choices.firstOrNull { it.familyId == familyId }
        ?: choices.firstOrNull { it.modelId == modelId }
        ?: choices.first()
}

// --- job polling -----------------------------------------------------------

/**
 * Given the jobs from the before/after of a poll, returns the ones that just
 * reached a terminal status (were active before, now succeeded/failed).
 */
fun newlyFinished(previous: List<StudioJob>, next: List<StudioJob>): List<StudioJob> {
    // Jobs without an id are skipped. If previous holds duplicate ids, toMap keeps the last one.
    val prevById = previous.mapNotNull { it.id?.let { id -> id to it } }.toMap()
    return next.filter { job ->
        val id = job.id ?: return@filter false
        // A job absent from the previous poll is never reported, even if it is already terminal,
        // so one that both starts and finishes between polls raises no notice.
        val before = prevById[id] ?: return@filter false
        // Only the exact statuses "success" and "failed" count as finished. Any other status from
        // an active job is ignored.
        before.isActive && (job.status == "success" || job.status == "failed")
    }
}

// --- per-model parameter capabilities ---------------------------------------

/** Aspect ratios the model accepts; falls back to a square default. */
fun imageSizes(model: ImageModel?): List<String> {
    val list = model?.supportsSizes.orEmpty().filter { it.isNotBlank() }
    // A null model, or one listing only blank sizes, gets ["1:1"].
    return list.ifEmpty { listOf("1:1") }
}

/**
 * Resolution tiers the model accepts for the given aspect. Empty when the model
 * has no resolution tier; "gpt-image-2-5-" models get 1K only for tall aspects.
 */
fun imageResolutions(model: ImageModel?, aspect: String): List<String> {
    // Without the supportsResolution flag the result is empty even if tiers are listed.
    if (model == null || !model.supportsResolution) return emptyList()
    val tiers = model.supportedResolutions.orEmpty().filter { it.isNotBlank() }
    val id = model.id.orEmpty()
    // This override ignores the declared tiers, so it returns "1K" even when that tier is not
    // listed. For example, an id "gpt-image-2-5-x" with aspect "9:8" yields ["1K"], while "16:9"
    // yields the declared tiers.
    if (id.startsWith("gpt-image-2-5-") && aspect in GPT_IMAGE_25_TALL_RATIOS) return listOf("1K")
    return tiers
}

/** Maximum reference images declared by the model, or [fallback] when none is declared. */
fun maxInputImages(model: ImageModel?, fallback: Int = 8): Int = model?.maxInputImages?.takeIf { it > 0 } ?: fallback

/**
 * Resolution sent with a cutout: "auto" when the model declares none or
 * declares "auto", otherwise its first declared tier.
 */
fun cutoutResolution(model: ImageModel?): String {
    val tiers = model?.supportedResolutions.orEmpty().filter { it.isNotBlank() }
    return when {
        tiers.isEmpty() -> "auto"
        // "auto" wins wherever it sits in the list. For example, ["2K","auto"] gives "auto" and
        // ["2K","4K"] gives "2K".
        tiers.contains("auto") -> "auto"
        else -> tiers.first()
    }
}
