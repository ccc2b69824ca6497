/*
 * Draws the library's selection bar and a folder-choice dialog from the current StudioUiState.
 * SelectionBar turns the selection count and the pick-mode flag into action buttons. In pick mode
 * it calls the view model to add the selected photos; otherwise it passes move and delete to
 * callbacks from the caller. FolderChoiceDialog lists folders and reports the chosen folder's id
 * through onPick.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.welverix.studio.data.LibraryFolder

@Composable
private fun SelectionBar(
    state: StudioUiState,
    model: StudioViewModel,
    onMove: () -> Unit,
    onDelete: () -> Unit,
) {
    // The bar hides only when there is no pick mode and no selection, so pick mode with zero items
    // selected still shows it and can be cancelled.
    if (state.libraryPickMode == null && state.librarySelected.isEmpty()) return
    val selection = state.librarySelected
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 4.dp, top = 2.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Выбрано: ${selection.size}", modifier = Modifier.weight(1f), color = studioText)
        // While libraryBusy is set, a spinner replaces the action buttons, so no new action can
        // start until the current one finishes.
        if (state.libraryBusy) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = studioAccent, strokeWidth = 2.dp)
        } else {
            // With an empty selection the actions stay visible but are disabled and muted; for
            // example, pick mode with 0 selected shows a greyed-out "Добавить".
            val empty = selection.isEmpty()
            if (state.libraryPickMode != null) {
                Text(
                    "Добавить",
                    modifier = Modifier.clickable(enabled = !empty) { model.addSelectedLibraryPhotos() }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = if (empty) studioMuted else studioCyan,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                Text(
                    "В папку",
                    modifier = Modifier.clickable(enabled = !empty, onClick = onMove)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = if (empty) studioMuted else studioCyan,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Удалить",
                    modifier = Modifier.clickable(enabled = !empty, onClick = onDelete)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = if (empty) studioMuted else studioDanger,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The close button is outside the busy check, so it shows in every state, including during
        // work.
        GlowIconButton(Icons.Filled.Close, "Отмена") { model.clearLibrarySelection() }
    }
}

@Composable
private fun FolderChoiceDialog(
    title: String,
    folders: List<LibraryFolder>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // confirmButton is empty, so tapping a row is the confirmation. A row click calls only onPick,
    // not onDismiss, so closing the dialog after a pick is up to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена", color = studioMuted) } },
        title = { Text(title, color = studioText) },
        text = {
            LazyColumn {
                // Rows are keyed by folder id, so each row keeps its identity when the list
                // changes.
                items(folders, key = { it.id.toString() }) { f ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onPick(f.id) }
                            .padding(vertical = 10.dp, horizontal = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { Text(f.name, color = studioText) }
                }
            }
        },
        containerColor = LibraryDialog,
    )
}

/**
 * Background colour of the folder dialog.
 */
private val LibraryDialog = Color(0xFF12182C)
