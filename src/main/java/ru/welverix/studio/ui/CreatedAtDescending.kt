/*
 * Orders jobs newest first by comparing createdAt text in reverse.
 */
package ru.welverix.studio.ui

import ru.welverix.studio.data.StudioJob

internal class CreatedAtDescending : Comparator<StudioJob> {
    /**
     * A null createdAt counts as empty, so it sorts last.
     */
    override fun compare(first: StudioJob, second: StudioJob): Int = (second.createdAt.orEmpty()).compareTo(first.createdAt.orEmpty())
}
