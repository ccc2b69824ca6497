package ru.welverix.studio.data

// Networking model for the image generation payload
data class ImageGenerateRequest(
    val prompt: String,
    val modelId: String,
    val aspectRatio: String,
    val resolution: String,
    val generationCount: Int,
    val inputUrls: List<String>,
)
