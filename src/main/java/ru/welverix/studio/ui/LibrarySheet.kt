/*
 * Shows the photo library as a full-screen dialog and layers smaller dialogs on top of it, each
 * one shown or hidden by a field of StudioUiState or a local flag. The local flags
 * showFolderChoice, showConfirmDialog and folderConfirm are created here and handed to
 * librarySheet* helpers, which change them when the user acts. User actions go to StudioViewModel.
 * Dialogs declared later are placed above earlier ones.
 */
package ru.welverix.studio.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private val LibraryCell = Color(0xFF141A28)
private val LibraryDialog = Color(0xFF12182C)

@Composable
fun LibrarySheet(state: StudioUiState, vm: StudioViewModel) {
    // This return comes before the remember calls, so closing the sheet discards the local flags
    // and they start from their defaults when the sheet opens again.
    if (!state.libraryOpen) return
    // «Назад» сначала отменяет редактирование папки, иначе закрывает библиотеку.
    BackHandler {
        if (state.libraryFolderEdit != null) vm.cancelFolderEdit()
        else vm.closeLibrary()
    }
    // Holds the id of the folder waiting for a second confirmation; null hides that dialog. The
    // folder menu text sets it through librarySheetFolderMenuText.
    val folderConfirm = remember { mutableStateOf<String?>(null) }
    val showConfirmDialog = remember { mutableStateOf(false) }
    val showFolderChoice = remember { mutableStateOf(false) }

    // Пока идёт загрузка или длинная операция, кнопки листа неактивны.
    val busy = state.libraryBusy || state.libraryUploading
    // The picker returns at most 8 items. An empty list, as when the user cancels, starts no
    // upload.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 8)
    ) { uris ->
        if (uris.isNotEmpty()) vm.uploadLibraryPhotos(uris)
    }
    // Because taps outside are ignored, only back or an explicit close dismisses the sheet; both
    // call closeLibrary.
    Dialog(
        onDismissRequest = vm::closeLibrary,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        librarySheetDialogContent(state, vm, busy, galleryLauncher, showFolderChoice, showConfirmDialog)
    }

    // Диалог выбора целевой папки.
    if (showFolderChoice.value) {
        FolderChoiceDialog(
            title = "В папку",
            folders = state.libraryFolders,
            onPick = { folderId -> librarySheetFolderPicked(vm, showFolderChoice, folderId) },
            onDismiss = { showFolderChoice.value = false },
        )
    }

    if (showConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { librarySheetDismissDialog(state, showConfirmDialog) },
            confirmButton = { librarySheetDialogConfirm(vm, state, showConfirmDialog) },
            dismissButton = { librarySheetDialogDismiss(state, showConfirmDialog) },
            title = { librarySheetDialogTitle(state) },
            containerColor = LibraryDialog,
        )
    }

    // Меню папки: папка ищется в текущем списке по id.
    val folderMenu = state.libraryFolderMenu
    if (folderMenu != null) {
        // If the id is no longer in the folder list, folder is null and the title helper receives
        // null.
        val folder = state.libraryFolders.firstOrNull { it.id == folderMenu }
        AlertDialog(
            onDismissRequest = vm::closeFolderMenu,
            confirmButton = { librarySheetFolderMenuConfirm() },
            dismissButton = { librarySheetFolderMenuDismiss(vm) },
            title = { librarySheetFolderTitle(folder) },
            text = { librarySheetFolderMenuText(vm, folderMenu, folderConfirm) },
            containerColor = LibraryDialog,
        )
    }

    // Copied into a local so the null check smart-casts it and the button lambdas keep the id that
    // was shown.
    val confirmId = folderConfirm.value
    if (confirmId != null) {
        AlertDialog(
            onDismissRequest = { folderConfirm.value = null },
            confirmButton = { librarySheetMessageConfirm(vm, confirmId, folderConfirm) },
            dismissButton = { librarySheetMessageDismiss(folderConfirm) },
            title = { librarySheetMessageTitle() },
            containerColor = LibraryDialog,
        )
    }

    // Read once for the same reason: the non-null snapshot is passed to the title and text
    // helpers.
    val folderEdit = state.libraryFolderEdit
    if (folderEdit != null) {
        AlertDialog(
            onDismissRequest = vm::cancelFolderEdit,
            confirmButton = { librarySheetFolderEditConfirm(vm, state) },
            dismissButton = { librarySheetFolderEditDismiss(vm, state) },
            title = { librarySheetFolderEditTitle(folderEdit) },
            text = { librarySheetFolderEditText(folderEdit, vm, state) },
            containerColor = LibraryDialog,
        )
    }
}
