/*
 * Item mapper that ignores its argument and always returns null.
 */
package ru.welverix.studio.ui

internal object CutoutDefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
