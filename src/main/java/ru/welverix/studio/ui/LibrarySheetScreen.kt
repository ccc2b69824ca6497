/*
 * Renders the phone library as one full-screen sheet that reads StudioUiState and sends every user
 * action on to StudioViewModel. Data flows one way: the state supplies the shelf title, the
 * loading flag, the items and any error, while the header buttons, shelf long-presses and
 * selection-bar callbacks call model methods or flip two local flags. The selecting flag disables
 * the upload action, and the selection bar turns it on and off through a callback. The empty-state
 * text appears only after loading has finished with no items.
 */
package ru.welverix.studio.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welverix.studio.data.LibraryFolder
import ru.welverix.studio.logic.libraryShelfTitle

/**
 * Шторка с библиотекой телефона: строка заголовка с действиями, полки, сетка,
 * пустое состояние, ошибка и панель выбора.
 */
@Composable
fun LibrarySheet(state: StudioUiState, model: StudioViewModel) {
    // Both flags start false and are held in rememberSaveable, so they survive configuration
    // changes and activity recreation rather than resetting on each recomposition.
    var searching by rememberSaveable { mutableStateOf(false) }
    var selecting by rememberSaveable { mutableStateOf(false) }

    // Системный пикер папки.
    val folderPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        uri?.let { model.addLibraryFolderFromTree(it) }
    }

    // Status-bar and navigation-bar padding keep the content clear of system bars. Only the grid
    // Box below carries a weight, so the header, shelves, error and selection bar take their
    // natural height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(StudioBg)
            .safeStatusBarPadding()
            .navigationBarsPadding(),
    ) {
        // Название текущей полки.
        val title = libraryShelfTitle(state.libraryView, state.libraryFolders)

        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = StudioText,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The small spinner sits next to the title only while loading, and the spacer keeps it
            // from touching the upload button.
            if (state.libraryLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = StudioAccent,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            // Подключить свою папку через системный пикер; недоступно, пока идёт выбор.
            Text(
                text = "Загрузить",
                color = if (selecting) StudioMuted else StudioCyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(enabled = !selecting, onClick = { folderPicker.launch(null) })
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
            GlowIconButton(icon = Icons.Filled.Close, contentDescription = "Закрыть", onClick = { model.closePanel() })
        }

        // The haptics object is read here in composable scope because the long-press lambda below
        // is not composable and cannot read a CompositionLocal itself.
        val haptics = LocalHapticFeedback.current

        // Тактильный отклик перед действиями с полкой.
        val onShelfLongPress = remember(haptics, model) {
            { folder: LibraryFolder ->
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                // Only the folder's path is handed to the model, so shelf actions are keyed by
                // path rather than by the LibraryFolder object.
                model.requestShelfActions(folder.path)
            }
        }
        // The remember keyed on haptics and model gives Shelves the same lambda instance across
        // recompositions until either key changes.
        Shelves(
            state = state,
            model = model,
            onLongPressFolder = onShelfLongPress,
        )

        // Сетка занимает всё оставшееся место под полками.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            LibraryGrid(state = state, model = model)

            // Both conditions are required, so an empty list during a load shows the header
            // spinner instead of the message. Declared after the grid inside the Box, the message
            // is drawn on top of it.
            if (!state.libraryLoading && state.libraryItems.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = "Тут пока пусто", color = StudioMuted)
                }
            }
        }

        // The error line appears only when libraryError is non-null and sits between the grid and
        // the selection bar.
        state.libraryError?.let { error ->
            Text(text = error, color = StudioDanger, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }

        // These keyless remembers keep one lambda instance each for the whole composition. They
        // write through the saveable delegates, so toggling selecting recomposes the header and
        // greys out the upload action.
        val openSearch = remember { { searching = true } }
        val toggleSelecting = remember { { selecting = !selecting } }

        SelectionBar(
            state = state,
            model = model,
            onOpenSearch = openSearch,
            onToggleSelecting = toggleSelecting,
        )
    }
}
