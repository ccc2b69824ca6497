package ru.welverix.studio.data

// Minimal error envelope for APIs that return { success: false, error: "message" }
data class ErrorEnvelope(val success: Boolean = false, val error: String? = null)
