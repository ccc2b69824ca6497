package ru.welverix.studio.ui

internal class CutoutItemKeyLookup(
    private val key: Function1<Any?, Any>?,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Throws if no key function was given or index is out of range.
     */
    override fun invoke(index: Int): Any {
        key!!
        return key.invoke(items.get(index))
    }
}
