package ru.welverix.studio.ui

/** `contentType` сетки по умолчанию: для любой плитки возвращает null. */
private object NullKey : (Any?) -> Any? {
    /**
     * Every tile gets the same null content type, as the grid does by default.
     */
    override fun invoke(item: Any?): Any? = null
}
