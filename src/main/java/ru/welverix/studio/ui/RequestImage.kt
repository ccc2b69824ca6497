/*
 * Builds an image generation request from the UI state and sends it through the model's API.
 */
package ru.welverix.studio.ui

import ru.welverix.studio.data.ImageGenerateRequest
import ru.welverix.studio.data.ImageModel
import ru.welverix.studio.data.JobResponse

/**
 * A blank aspect falls back to 1:1, and imageCount is clamped to 1..4, so 0 becomes 1 and 7
 * becomes 4.
 */
internal suspend fun requestImage(model: StudioViewModel, prompt: String, imageModel: ImageModel, state: StudioUiState, resolution: String, urls: List<String>): JobResponse =
    model.api().generateImage(
        ImageGenerateRequest(prompt, imageModel.id.orEmpty(), state.imageAspect.ifBlank { "1:1" }, resolution, state.imageCount.coerceIn(1, 4), urls)
    )
