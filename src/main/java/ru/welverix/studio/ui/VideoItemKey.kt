/*
 * Maps a list index to a key by applying the key function to that item.
 */
package ru.welverix.studio.ui

class VideoItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
