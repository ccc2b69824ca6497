package ru.welverix.studio.ui

internal class CutoutItemKeyLookup(
    private val key: Function1<Any?, Any>?,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Throws if no key function was given or p1 is out of range.
     */
    override fun invoke(p1: Int): Any {
        key!!
        return key.invoke(items.get(p1))
    }
}
