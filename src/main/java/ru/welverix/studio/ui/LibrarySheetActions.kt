/*
 * Connects the library sheet's gestures and buttons to StudioViewModel and to MutableState flags
 * owned by the caller. Two Boolean states control the move and delete dialogs, and a nullable
 * String state holds the id of a folder waiting for delete confirmation. Each handler updates one
 * of these states before or after it calls the view model. The folder flow starts with a long
 * press that opens the menu. From folderActions it leads either to a rename started in the model,
 * or to a pending delete that deleteFolderButton confirms and the cancel or dismiss handlers
 * clear.
 */
package ru.welverix.studio.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import ru.welverix.studio.data.LibraryFolder
import ru.welverix.studio.logic.libraryDeleteTitle

/**
 * Opens the system photo picker limited to images. The chosen Uri, or null if the user backs out,
 * is delivered to the launcher's registered callback.
 */
private fun pickImage(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * Plays the long-press haptic first, then asks the model to open the menu for this folder's id.
 */
private fun onFolderLongPress(haptic: HapticFeedback, model: StudioViewModel, folder: LibraryFolder) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    model.openFolderMenu(folder.id)
}

private fun openMoveDialog(showMoveDialog: MutableState<Boolean>) {
    showMoveDialog.value = true
}

private fun openDeleteDialog(showDeleteDialog: MutableState<Boolean>) {
    showDeleteDialog.value = true
}

/**
 * Hides the move dialog before asking the model to move the current selection into targetId.
 */
private fun moveFolderTo(model: StudioViewModel, showMoveDialog: MutableState<Boolean>, targetId: String) {
    showMoveDialog.value = false
    model.moveSelected(targetId)
}

private fun closeMoveDialog(showMoveDialog: MutableState<Boolean>) {
    showMoveDialog.value = false
}

/**
 * While libraryBusy is true, the delete dialog stays open and the dismiss request is ignored.
 */
private fun confirmDeleteIfIdle(state: StudioUiState, showDeleteDialog: MutableState<Boolean>) {
    if (!state.libraryBusy) showDeleteDialog.value = false
}

@Composable
private fun deleteDialogTitle(state: StudioUiState) {
    // The title is built from the selection count, so selecting three items passes 3 to
    // libraryDeleteTitle.
    Text(libraryDeleteTitle(state.librarySelected.size), color = studioText)
}

@Composable
private fun confirmDeleteButton(model: StudioViewModel, state: StudioUiState, showDeleteDialog: MutableState<Boolean>) {
    // Remembered with model as its key, so recomposition reuses the same click lambda.
    val confirmDelete = remember(model) {
        { confirmDeleteLibrary(model, showDeleteDialog) }
    }
    // Needs both an idle library and at least one selected item; an empty selection leaves confirm
    // disabled.
    TextButton(
        onClick = confirmDelete,
        enabled = !state.libraryBusy && state.librarySelected.isNotEmpty(),
    ) { confirmDeleteLabel() }
}

/**
 * The dialog closes first, then deleteSelectedLibrary runs on whatever is selected at that moment.
 */
private fun confirmDeleteLibrary(model: StudioViewModel, showDeleteDialog: MutableState<Boolean>) {
    showDeleteDialog.value = false
    model.deleteSelectedLibrary()
}

@Composable
private fun cancelDeleteButton(state: StudioUiState, showDeleteDialog: MutableState<Boolean>) {
    val hideDeleteDialog = remember {
        { showDeleteDialog.value = false }
    }
    // Cancel is disabled while busy, which matches the guard in confirmDeleteIfIdle.
    TextButton(onClick = hideDeleteDialog, enabled = !state.libraryBusy) {
        cancelDeleteLabel()
    }
}

@Composable
private fun folderTitle(folder: LibraryFolder?) = Text(folder?.name ?: "Папка", color = studioText)

@Composable
private fun folderActions(
    model: StudioViewModel,
    folderId: String,
    renameTarget: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val beginRename = remember(model, folderId) {
            { beginRename(model, folderId) }
        }
        Text(
            "Переименовать",
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = beginRename)
                .padding(vertical = 12.dp),
            color = studioText,
        )
        // This entry does not delete anything yet: it closes the menu and stores folderId in
        // renameTarget, which deleteFolderButton later reads.
        val requestDelete = remember(model, folderId) {
            { closeMenuAndSetRename(model, folderId, renameTarget) }
        }
        Text(
            "Удалить папку",
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = requestDelete)
                .padding(vertical = 12.dp),
            color = studioDanger,
        )
    }
}

private fun beginRename(model: StudioViewModel, folderId: String) = model.beginRenameFolder(folderId)

private fun closeMenuAndSetRename(
    model: StudioViewModel,
    folderId: String,
    renameTarget: MutableState<String?>,
) {
    // A non-null renameTarget marks a folder delete that is waiting for confirmation.
    model.closeFolderMenu()
    renameTarget.value = folderId
}

@Composable
private fun folderMenuButton(model: StudioViewModel) {
    val closeMenu = remember(model) { model::closeFolderMenu }
    TextButton(onClick = closeMenu) { folderMenuLabel() }
}

/**
 * Setting the value to null drops the pending delete without calling the model.
 */
private fun dismissFolderDelete(renameTarget: MutableState<String?>) {
    renameTarget.value = null
}

@Composable
private fun deleteFolderButton(
    model: StudioViewModel,
    folderId: String,
    renameTarget: MutableState<String?>,
) {
    val deleteFolderAndDismiss = remember(model, folderId) {
        { deleteFolderAndClear(model, folderId, renameTarget) }
    }
    TextButton(onClick = deleteFolderAndDismiss) { deleteFolderLabel() }
}

private fun deleteFolderAndClear(
    model: StudioViewModel,
    folderId: String,
    renameTarget: MutableState<String?>,
) {
    // The pending id is cleared before the model is asked to delete the folder.
    renameTarget.value = null
    model.deleteFolder(folderId)
}

@Composable
private fun cancelRenameButton(renameTarget: MutableState<String?>) {
    // Has the same effect as dismissFolderDelete, wrapped in a remembered click lambda.
    val cancelRename = remember {
        { renameTarget.value = null }
    }
    TextButton(onClick = cancelRename) {
        cancelRenameLabel()
    }
}
