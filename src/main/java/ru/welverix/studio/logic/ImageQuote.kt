/*
 * A value pairing a Double total with an Int freeLeft count.
 */
package ru.welverix.studio.logic

data class ImageQuote(
    val total: Double,
    val freeLeft: Int,
)
