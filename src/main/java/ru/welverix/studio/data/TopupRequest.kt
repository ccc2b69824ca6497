/*
 * Wraps a single top-up amount, which has no default and must be given.
 */
package ru.welverix.studio.data

data class TopupRequest(val amount: Double)
