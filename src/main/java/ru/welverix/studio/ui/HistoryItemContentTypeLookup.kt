package ru.welverix.studio.ui

internal class HistoryItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Throws when contentType is null or p1 lies outside items.
     */
    override fun invoke(p1: Int): Any? {
        contentType!!
        return contentType.invoke(items.get(p1))
    }
}
