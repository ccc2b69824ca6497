package ru.welverix.studio.ui

/** Ключ плитки сетки по индексу: применяет [key] к элементу [items]. */
private class KeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
