/*
 * A key or content-type function that returns null for every item.
 */
package ru.welverix.studio.ui

object ImageGridNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
