/*
 * Turns a per-item content-type function into a per-index one by first fetching the item from
 * items.
 */
package ru.welverix.studio.ui

internal class HistoryItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Throws when index lies outside items.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
