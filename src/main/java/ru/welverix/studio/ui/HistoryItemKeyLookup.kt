package ru.welverix.studio.ui

internal class HistoryItemKeyLookup(
    private val key: Function1<Any?, Any>?,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Throws if key is null or p1 is outside items.
     */
    override fun invoke(p1: Int): Any {
        key!!
        return key.invoke(items.get(p1))
    }
}
