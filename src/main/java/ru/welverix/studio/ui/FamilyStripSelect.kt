/*
 * Binds one id to a selection callback so it can be passed as a no-argument click handler.
 */
package ru.welverix.studio.ui

internal class FamilyStripSelect(
    private val onSelect: (String) -> Unit,
    private val id: String,
) : () -> Unit {
    override fun invoke() = onSelect(id)
}
