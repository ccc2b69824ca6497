package ru.welverix.studio.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import ru.welverix.studio.data.LibraryItem

/**
 * Содержимое плитки сетки по индексу: рисует [LibraryTile] с признаком выбора,
 * нажатие переключает выбор элемента.
 */
private class LibraryItemContent(
    private val items: List<LibraryItem>,
    private val state: StudioUiState,
    private val viewModel: StudioViewModel,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Selection is looked up by id in the given state, so a stale state shows outdated
        // selection marks.
        LibraryTile(item, state.librarySelected.contains(item.id)) {
            // The toggle uses the id, not the index, so it stays correct if the list reorders.
            viewModel.toggleLibraryItem(item.id)
        }
    }
}
