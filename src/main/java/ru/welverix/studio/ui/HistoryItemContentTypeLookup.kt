package ru.welverix.studio.ui

internal class HistoryItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Throws when contentType is null or index lies outside items.
     */
    override fun invoke(index: Int): Any? {
        contentType!!
        return contentType.invoke(items.get(index))
    }
}
