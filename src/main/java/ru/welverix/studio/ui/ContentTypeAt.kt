package ru.welverix.studio.ui

/** contentType плитки сетки по индексу (см. [KeyAt]). */
private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Items must be the list the grid counts, or the index goes out of range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
