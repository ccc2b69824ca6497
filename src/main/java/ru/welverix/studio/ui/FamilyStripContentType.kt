/*
 * Maps a list index to the content type that the given function assigns to that item.
 */
package ru.welverix.studio.ui

internal class FamilyStripContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws from the list lookup, before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
