/*
 * Holds one studio generation job as plain values; every property has a default, so it can be
 * built with no arguments, and activity is derived from status rather than stored.
 */
package ru.welverix.studio.data

data class StudioJob(
    val id: String? = null,
    val kind: String? = null,
    val mode: String? = null,
    val status: String? = null,
    val prompt: String? = null,
    val modelId: String? = null,
    val modelName: String? = null,
    val aspectRatio: String? = null,
    val resolution: String? = null,
    val duration: String? = null,
    val videoMode: String? = null,
    val generationCount: Int = 1,
    val inputUrls: List<String>? = null,
    val videoOptions: VideoOptions? = null,
    val resultUrls: List<String>? = null,
    val error: String? = null,
    val priceCharged: Double = 0.0,
    val statusText: String? = null,
    val createdAt: String? = null,
    val finishedAt: String? = null,
) {
    /**
     * True only for the exact strings queued or running; null, other values or different case give
     * false.
     */
    val isActive: Boolean get() = status == "queued" || status == "running"
}
