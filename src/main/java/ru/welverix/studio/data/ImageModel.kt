/*
 * Holds one image model's capabilities and pricing as immutable values: which operations it
 * supports, the allowed sizes and resolutions, prices per resolution, and a user price alongside a
 * price that applies after an optional free limit.
 */
package ru.welverix.studio.data

/**
 * Every property has a default, so an unset value reads as null, false or zero.
 */
data class ImageModel(
    val id: String? = null,
    val name: String? = null,
    val supportsGeneration: Boolean = false,
    val supportsEdit: Boolean = false,
    val supportsSizes: List<String>? = null,
    val supportsResolution: Boolean = false,
    val supportedResolutions: List<String>? = null,
    val resolutionPrices: Map<String, Double>? = null,
    val userPrice: Double = 0.0,
    val priceAfterLimit: Double = 0.0,
    val freeLimit: Int? = null,
    val layerDecomposition: Boolean = false,
    val promptOptional: Boolean = false,
    val maxInputImages: Int? = null,
    val dedicatedTool: Boolean = false,
)
