package ru.welverix.studio.ui

internal class CutoutItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Throws if index is out of range.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
