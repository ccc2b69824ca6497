/*
 * Turns a per-job key function into a lookup by index, returning key(items[index]).
 */
package ru.welverix.studio.ui

import ru.welverix.studio.data.StudioJob

class ImageGridKeyLookup(
    private val key: (StudioJob) -> Any,
    private val items: List<StudioJob>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
