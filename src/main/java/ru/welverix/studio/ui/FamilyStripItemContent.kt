/*
 * Renders one entry of a lazy list as a FamilyCard at a fixed width, marked selected when its id
 * equals selectedId.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class FamilyStripItemContent(
    private val items: List<Pair<String, String>>,
    private val selectedId: String?,
    private val onSelect: (String) -> Unit,
    private val cardWidth: Dp,
    private val icons: Map<String, String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each pair is (id, display name); the id is also used to look up the card's icon, which
        // is null when it is missing from the map.
        val (id, name) = items[index]
        // Remembering by callback and id keeps the same click object across recompositions until
        // either of them changes.
        val onClick = remember(onSelect, id) { FamilyStripSelect(onSelect, id) }
        // When selectedId is null, no card is shown as selected.
        FamilyCard(
            id,
            name,
            id == selectedId,
            onClick,
            Modifier.width(cardWidth),
            icons[id],
        )
    }
}
