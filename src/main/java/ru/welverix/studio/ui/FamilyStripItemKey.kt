/*
 * Turns a list index into the key that the supplied function computes for that item.
 */
package ru.welverix.studio.ui

internal class FamilyStripItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
