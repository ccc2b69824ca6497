/*
 * Renders the library's shelf selector, where each chip switches the view model's library view
 * key. Shelves reads libraryView, libraryFolders and libraryFolderBusy from state and turns taps
 * into model calls. ShelfChip draws one pill and reports taps, plus long presses when a handler is
 * given. Folder long presses go to the caller through onFolderLongPress.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welverix.studio.data.LibraryFolder

// Horizontal row of shelf chips: uploads, results, one chip per folder and a create-folder button.
@Composable
private fun Shelves(
    state: StudioUiState,
    model: StudioViewModel,
    onFolderLongPress: (LibraryFolder) -> Unit,
) {
    // Horizontal scrolling lets the row grow past the screen width as folders are added.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Built-in shelves use the fixed keys "uploads" and "results". A chip is selected when
        // state.libraryView equals its key.
        ShelfChip("Загрузки", state.libraryView == "uploads", { model.setLibraryView("uploads") })
        ShelfChip("Результаты", state.libraryView == "results", { model.setLibraryView("results") })
        // Folder chips use the folder id as the view key. Unlike the built-in chips, they pass a
        // long-press callback that hands the whole folder to the caller.
        state.libraryFolders.forEach { folder ->
            ShelfChip(folder.name, state.libraryView == folder.id, onClick = { model.setLibraryView(folder.id) }, onLongPress = { onFolderLongPress(folder) })
        }
        // The create button is shown only below 30 folders: with 29 folders it appears, with 30 it
        // is gone.
        if (state.libraryFolders.size < 30) {
            // Clicks are disabled while libraryFolderBusy is set, so beginCreateFolder cannot
            // start during a folder operation.
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).border(1.dp, Color(0xFF3D628E), RoundedCornerShape(12.dp))
                    .background(Color(0xFF121A30)).clickable(enabled = !state.libraryFolderBusy) { model.beginCreateFolder() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.Add, "Новая папка", Modifier.size(18.dp), tint = Color(0xFF9AD8FF))
            }
        }
    }
}

/**
 * The 999.dp corner radius gives a full pill at any chip size. The selected flag switches
 * background, border and text colours together. A null onLongPress leaves only tap handling.
 */
@Composable

private fun ShelfChip(text: String, selected: Boolean, onClick: () -> Unit, onLongPress: (() -> Unit)? = null) {
    Box(
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(if (selected) Color(0xFF17333D) else Color(0xFF11151A))
            .border(1.dp, if (selected) Color(0xFF52D7E7) else Color(0xFF2A2E35), RoundedCornerShape(999.dp)).combinedClickable(onClick = onClick, onLongClick = onLongPress)
            .padding(horizontal = 11.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = if (selected) Color(0xFF52D7E7) else Color(0xFFB9C0C7), fontWeight = FontWeight.Bold, fontSize = 13.sp) }
}
