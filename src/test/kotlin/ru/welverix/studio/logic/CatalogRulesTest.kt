/*
 * Exercises the catalog rules as plain functions on hand-built CatalogResponse values: the image
 * and video menus, the fallback for a saved choice, the cutout model and its resolution, the form
 * defaults, and which jobs count as just finished. The shared image catalog mixes usable entries
 * with ones the rules must drop. These include a family with an empty id, versions that point at a
 * missing model or a dedicated-tool model, and an edit-only model. Menu choices are compared as
 * family/version/model id triples through ids().
 */
package ru.welverix.studio.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.welverix.studio.data.CatalogResponse
import ru.welverix.studio.data.ImageFamily
import ru.welverix.studio.data.ImageModel
import ru.welverix.studio.data.ImageVersionModel
import ru.welverix.studio.data.StudioJob
import ru.welverix.studio.data.VideoFamily
import ru.welverix.studio.data.VideoModel
import ru.welverix.studio.data.VideoVariant

/** The model menus built from the catalog, and the rules the forms and the job watch rest on. */
class CatalogRulesTest {
    private val catalog = CatalogResponse(
        imageModels = listOf(
            ImageModel(id = "g1", supportsGeneration = true),
            ImageModel(id = "e1", supportsEdit = true),
            ImageModel(id = "g2", name = "Второй", supportsGeneration = true),
            ImageModel(id = "tool", supportsGeneration = true, dedicatedTool = true),
            ImageModel(id = "cut", supportsGeneration = true, supportsEdit = true),
            ImageModel(id = "layers", supportsEdit = true, layerDecomposition = true),
        ),
        cutoutModels = listOf(ImageModel(id = ""), ImageModel(id = "cut")),
        imageFamilies = listOf(
            ImageFamily(id = "", versionModels = listOf(ImageVersionModel(id = "x", generationModelId = "g1"))),
            ImageFamily(
                id = "flux", name = "Flux", versionModels = listOf(
                    ImageVersionModel(id = "v1", label = "1", generationModelId = "g1", editModelId = "e1"),
                    ImageVersionModel(id = "v2", generationModelId = "g2"),
                    ImageVersionModel(id = "v3", generationModelId = "gone"),
                    ImageVersionModel(id = "v4", generationModelId = "tool"),
                ),
            ),
            ImageFamily(id = "cutter", versionModels = listOf(ImageVersionModel(id = "c", generationModelId = "cut"))),
        ),
    )

    /**
     * In a flat menu all three parts are the model id, as in g1/g1/g1.
     */
    private fun ModelMenu.ids() = choices.map { "${it.familyId}/${it.versionId}/${it.modelId}" }

    @Test
    fun imageMenuOffersOnlyVersionsWhoseModelIsStillUsable() {
        val menu = imageMenu(catalog, hasPhotos = false)
        assertTrue(menu.grouped)
        // Without photos, each version is judged by its generation model. v3's model is not in
        // imageModels and v4's is a dedicated tool, so both are dropped. The empty-id family
        // yields nothing. The cutter family's only version, whose model the cutout list also
        // names, is left out as well.
        assertEquals(listOf("flux/v1/g1", "flux/v2/g2"), menu.ids())
        // A version without a label is shown by its id.
        assertEquals(listOf("1", "v2"), menu.choices.map { it.versionLabel })
        // With photos the edit model is used instead, and only v1 has one.
        assertEquals(listOf("flux/v1/e1"), imageMenu(catalog, hasPhotos = true).ids())
        // When no family survives, the flat list stands in, named by model (or id).
        val flat = imageMenu(catalog.copy(imageFamilies = catalog.imageFamilies!!.takeLast(1)), hasPhotos = false)
        assertFalse(flat.grouped)
        // Of the generation-capable models, tool and cut are left out as in the grouped menu, and
        // e1 and layers cannot generate.
        assertEquals(listOf("g1/g1/g1", "g2/g2/g2"), flat.ids())
        assertEquals("Второй", flat.choices[1].familyName)
    }

    @Test
    fun savedChoiceFallsBackWhenItsVersionFamilyOrModelDisappears() {
        val choices = imageMenu(catalog, hasPhotos = false).choices
        // The lookup order these cases show: first the exact family and version. Next comes the
        // family's first version, even when the saved model matches another version (flux/v9 gives
        // v1, not g2's v2). After that, the saved model in any family, and last the first choice.
        // An empty list gives null.
        assertEquals("v2", pickModelChoice(choices, "flux", "v2", "g2")?.versionId)
        assertEquals("v1", pickModelChoice(choices, "flux", "v9", "g2")?.versionId)
        assertEquals("v2", pickModelChoice(choices, "gone", "v9", "g2")?.versionId)
        assertEquals("v1", pickModelChoice(choices, "gone", "v9", "gone")?.versionId)
        assertNull(pickModelChoice(emptyList(), "flux", "v1", "g1"))
    }

    @Test
    fun cutoutModelPrefersTheCutoutListThenLayerDecomposition() {
        // The first cutout entry with a non-empty id wins. Without a cutout list, the model
        // flagged for layer decomposition is taken.
        assertEquals("cut", cutoutModel(catalog)?.id)
        assertEquals("layers", cutoutModel(catalog.copy(cutoutModels = null))?.id)
        // "auto" is chosen whenever the model lists it, even second. Otherwise the first non-blank
        // resolution is chosen, and with no model at all, "auto".
        assertEquals("auto", cutoutResolution(ImageModel(supportedResolutions = listOf("2K", "auto"))))
        assertEquals("2K", cutoutResolution(ImageModel(supportedResolutions = listOf("", "2K", "4K"))))
        assertEquals("auto", cutoutResolution(null))
    }

    @Test
    fun videoMenuFollowsTheModeAndThePhotoCap() {
        val video = CatalogResponse(
            videoT2v = listOf(VideoModel(id = "t1")),
            videoI2v = listOf(VideoModel(id = "i1"), VideoModel(id = "i2")),
            videoFamilies = listOf(
                VideoFamily(
                    id = "kling", variants = listOf(
                        VideoVariant(id = "a", t2vModelId = "t1", i2vModelId = "i1", i2vMaxImages = 1),
                        VideoVariant(id = "b", i2vModelId = "i2", i2vMaxImages = 3),
                    ),
                ),
            ),
        )
        // With no photos, each variant's text-to-video model is used, and variant b has none.
        assertEquals(listOf("kling/a/t1"), videoMenu(video, photoCount = 0).ids())
        // With photos, a variant's image-to-video model is offered only while the count is within
        // its i2vMaxImages: one photo fits a (cap 1) and b (cap 3), two fit only b.
        assertEquals(listOf("kling/a/i1", "kling/b/i2"), videoMenu(video, photoCount = 1).ids())
        assertEquals(listOf("kling/b/i2"), videoMenu(video, photoCount = 2).ids())
        // Four photos exceed every cap, so no family survives and the flat list of all
        // image-to-video models stands in, with no cap applied.
        val flat = videoMenu(video, photoCount = 4)
        assertFalse(flat.grouped)
        assertEquals(listOf("i1/i1/i1", "i2/i2/i2"), flat.ids())
    }

    @Test
    fun imageFormCapabilitiesHaveTheirDefaults() {
        // A blank size list falls back to 1:1.
        assertEquals(listOf("1:1"), imageSizes(ImageModel(supportsSizes = listOf(""))))
        // Without supportsResolution, no resolutions are offered, whatever the list holds.
        assertEquals(emptyList<String>(), imageResolutions(ImageModel(supportedResolutions = listOf("2K")), "1:1"))
        val gpt = ImageModel(id = "gpt-image-2-5-high", supportsResolution = true, supportedResolutions = listOf("2K", "4K"))
        // For this model the aspect ratio changes the answer: 9:8 gives only 1K, while 16:9 gives
        // the listed 2K and 4K.
        assertEquals(listOf("1K"), imageResolutions(gpt, "9:8"))
        assertEquals(listOf("2K", "4K"), imageResolutions(gpt, "16:9"))
        // A cap of 0 means the default of 8.
        assertEquals(8, maxInputImages(ImageModel(maxInputImages = 0)))
        assertEquals(3, maxInputImages(ImageModel(maxInputImages = 3)))
    }

    @Test
    fun onlyJobsThatWereActiveAndNowEndedCountAsFinished() {
        val before = listOf(
            StudioJob(id = "ok", status = "running"),
            StudioJob(id = "bad", status = "queued"),
            StudioJob(id = "still", status = "queued"),
            StudioJob(id = "old", status = "success"),
        )
        val after = listOf(
            StudioJob(id = "ok", status = "success"),
            StudioJob(id = "bad", status = "failed"),
            StudioJob(id = "still", status = "running"),
            StudioJob(id = "old", status = "success"),
            StudioJob(id = "new", status = "success"),
            StudioJob(status = "success"),
        )
        // ok and bad were running or queued before and have now succeeded or failed. still is
        // still active, old had already ended, new was absent from the earlier list, and the job
        // without an id is never matched.
        assertEquals(listOf("ok", "bad"), newlyFinished(before, after).map { it.id })
    }
}
