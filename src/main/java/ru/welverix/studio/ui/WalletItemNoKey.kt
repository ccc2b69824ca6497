/*
 * Key function that returns null for every item, whatever the item is.
 */
package ru.welverix.studio.ui

object WalletItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
