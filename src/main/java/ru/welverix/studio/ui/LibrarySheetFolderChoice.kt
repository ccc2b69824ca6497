/*
 * Shows a scrollable dialog of folder destinations. Tapping a row reports that folder's id through
 * onPick, and the close button calls onDismiss. FolderChoiceDialog lists the fixed first entry and
 * then each folder in list order, each drawn by FolderRow.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.welverix.studio.data.LibraryFolder

@Composable
private fun FolderChoiceDialog(
    title: String,
    folders: List<LibraryFolder>,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm slot is empty, so a choice takes effect only by tapping a row.
    AppDialog(
        title = { AppDialogTitle(title) },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Закрыть")
            }
        },
    ) {
        // Capping the height at 360 dp and scrolling keeps a long folder list from stretching the
        // dialog.
        Column(
            Modifier
                .heightIn(max = 360.dp)
                .verticalScroll(
                    rememberScrollState(),
                ),
        ) {
            // A null id stands for the "Загрузки" entry, which is not a folder of its own
            FolderRow("Загрузки") { onPick(null) }
            // Folders with the same name appear as separate rows and are told apart only by the id
            // passed to onPick.
            folders.forEach { folder ->
                FolderRow(folder.name) { onPick(folder.id) }
            }
        }
    }
}

@Composable
private fun FolderRow(
    name: String,
    onClick: () -> Unit,
) {
    // Each name stays on one line and is cut with an ellipsis, so rows keep the same height.
    // Because clickable comes before padding, the padding is part of the full-width tap area.
    Text(
        name,
        color = studioText,
        softWrap = false,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 12.dp),
    )
}
