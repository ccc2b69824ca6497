/*
 * Turns a per-job content-type function into a lookup by index, so index 2 yields
 * contentType(items[2]).
 */
package ru.welverix.studio.ui

import ru.welverix.studio.data.StudioJob

class ImageGridContentTypeLookup(
    private val contentType: (StudioJob) -> Any?,
    private val items: List<StudioJob>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
