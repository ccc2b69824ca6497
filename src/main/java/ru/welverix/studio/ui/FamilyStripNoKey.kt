/*
 * A key function that returns null for every item it is given.
 */
package ru.welverix.studio.ui

internal object FamilyStripNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
