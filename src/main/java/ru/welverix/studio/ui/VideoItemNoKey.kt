package ru.welverix.studio.ui

/**
 * Ignores its argument and always returns null, whatever the item is.
 */
object VideoItemNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
