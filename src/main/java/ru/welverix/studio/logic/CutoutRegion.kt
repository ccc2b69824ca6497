package ru.welverix.studio.logic

/** One drawn cutout area in 0…1000 image coordinates. */
data class CutoutRegion(
    val id: Long,
    val x1: Int,
    val y1: Int,
    val x2: Int,
    val y2: Int,
    val label: String = "",
) {
    val width: Int get() = x2 - x1
    val height: Int get() = y2 - y1

    /**
     * Both edges are inclusive, so a point on the border counts as inside.
     */
    fun contains(x: Int, y: Int): Boolean = x in x1..x2 && y in y1..y2
}
