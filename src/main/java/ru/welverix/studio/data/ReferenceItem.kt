/*
 * Pairs a reference id, empty by default, with an optional preview URL.
 */
package ru.welverix.studio.data

data class ReferenceItem(
    val id: String = "",
    val previewUrl: String? = null
)
