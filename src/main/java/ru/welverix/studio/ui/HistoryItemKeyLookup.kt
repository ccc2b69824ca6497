package ru.welverix.studio.ui

internal class HistoryItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
