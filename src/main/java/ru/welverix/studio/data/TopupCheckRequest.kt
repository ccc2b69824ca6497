package ru.welverix.studio.data

/**
 * Asks about one pending top-up by the payment label the top-up reply gave.
 */
data class TopupCheckRequest(val label: String)
