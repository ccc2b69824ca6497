/*
 * Composables that build a sheet for creating or renaming a library folder: a title, a name field
 * with an optional error line, and save and cancel buttons. They read the current
 * LibraryFolderEdit and StudioUiState and pass every edit and action to StudioViewModel. Both
 * buttons are disabled while libraryFolderBusy is set, so neither save nor cancel can start during
 * a pending folder operation.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LibrarySheetTitle(
    edit: LibraryFolderEdit,
) {
    // A null id means a new folder is being created; any non-null id means an existing folder is
    // being renamed.
    Text(
        if (edit.id == null) "Новая папка" else "Переименовать",
        color = studioText,
    )
}

@Composable
private fun LibrarySheetForm(
    edit: LibraryFolderEdit,
    model: StudioViewModel,
    state: StudioUiState,
) {
    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The field shows edit.name and sends each change to the view model, so the text only
        // changes once the model updates the edit.
        NeonTextField(
            edit.name,
            { model.updateLibraryFolderName(it) },
            "Имя",
        )
        // The error line is only shown while the library reports one.
        state.libraryError?.let { e ->
            Spacer(Modifier.height(6.dp))
            Text(e, color = studioDanger, fontSize = 13.sp)
        }
    }
}

@Composable
private fun LibrarySheetPrimaryButton(model: StudioViewModel, state: StudioUiState) {
    val libraryFolderBusy = state.libraryFolderBusy
    TextButton(
        onClick = { model.saveLibraryFolder() },
        enabled = !libraryFolderBusy,
    ) {
        Text("Сохранить")
    }
}

@Composable
private fun LibrarySheetSecondaryButton(model: StudioViewModel, state: StudioUiState) {
    val libraryFolderBusy = state.libraryFolderBusy
    TextButton(
        onClick = { model.dismissLibraryFolderEdit() },
        enabled = !libraryFolderBusy,
    ) {
        Text("Отмена")
    }
}
