package ru.welverix.studio.data

/**
 * The payment label the top-up answered with; the server reports that payment and any credited.
 */
data class TopupCheckRequest(val label: String)
