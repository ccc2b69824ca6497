/*
 * Sends a single square image generation request for a cutout, with the given url as the only
 * input image.
 */
package ru.welverix.studio.ui

import ru.welverix.studio.data.ImageGenerateRequest
import ru.welverix.studio.data.ImageModel
import ru.welverix.studio.data.JobResponse
import ru.welverix.studio.logic.cutoutResolution

/**
 * Aspect is fixed to 1:1 and count to 1, and cutoutResolution picks the resolution; a null model
 * id is sent as empty.
 */
internal suspend fun requestCutout(model: StudioViewModel, prompt: String, imageModel: ImageModel, url: String): JobResponse =
    model.api().generateImage(ImageGenerateRequest(prompt, imageModel.id.orEmpty(), "1:1", cutoutResolution(imageModel), 1, listOf(url)))
