/*
 * Renders library items as Compose UI: a selectable chip, a four-column paged grid of thumbnails,
 * and a standalone card. The grid reads everything from StudioUiState and sends taps, long presses
 * and page requests to StudioViewModel, so the visible state only changes after the view model
 * updates that state. A non-empty selectedItems list switches the grid into selection mode. In
 * that mode taps toggle membership instead of opening details, and every cell shows a checkbox.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welverix.studio.data.LibraryItem

@Composable
private fun ShelfChip(text: String, selected: Boolean, onClick: () -> Unit, onLongClick: (() -> Unit)? = null) {
    val shape = RoundedCornerShape(12.dp)
    // Selected chips get a bright fill and a lighter border, and unselected chips get dark tones,
    // so the two states differ in both fill and outline.
    val bg = if (selected) Color(0xFF35BFFF) else Color(0xFF12182C)
    val border = if (selected) Color(0xFF9AE8FF) else Color(0xFF31425F)
    Box(
        modifier =
            Modifier
                .heightIn(min = 36.dp)
                .clip(shape)
                .background(bg)
                .border(1.dp, border, shape)
                .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) Color.White else Color(0xFFE4ECF8), fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1)
    }
}

@Composable
private fun LibraryGrid(state: StudioUiState, vm: StudioViewModel) {
    val gridState = rememberLazyGridState()
    // Ask for the next page once the last visible cell is within 8 items of the end.
    LaunchedEffect(gridState, state.libraryItems.size, state.libraryNextOffset) {
        snapshotFlow {
            val layout = gridState.layoutInfo
            // With no visible cells this yields -1. An empty grid never requests more because of
            // the totalItemsCount > 0 check. With 40 items the threshold is 32, so a last visible
            // index of 33 gives true.
            val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index ?: -1
            layout.totalItemsCount > 0 && lastVisible >= layout.totalItemsCount - 8
        }.collect { nearEnd ->
            if (nearEnd) vm.loadMoreLibrary()
        }
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(1.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // Keying by id keeps each cell's state attached to its item when pages are appended;
        // Compose lazy grids reject duplicate keys, so ids must be unique within libraryItems.
        items(state.libraryItems, key = { it.id }) { item ->
            val selected = state.selectedItems.any { it.item.id == item.id }
            val opened = state.selected?.item?.id == item.id
            Card(
                modifier =
                    Modifier
                        .aspectRatio(0.76f)
                        .then(if (opened) Modifier.border(2.dp, Color(0xFF2563EB)) else Modifier)
                        .combinedClickable(
                            onClick = {
                                if (state.selectedItems.isNotEmpty()) vm.toggleSelection(item) else vm.openDetails(item)
                            },
                            onLongClick = { vm.toggleSelection(item) },
                        ),
                colors = CardDefaults.cardColors(
                    containerColor = if (opened) Color(0xFF233047) else Color(0xFF151720),
                ),
                shape = RectangleShape,
            ) {
                Box {
                    LoadableImage(
                        data = item.imageUrl,
                        modifier = Modifier.fillMaxSize(),
                        cacheMaxPx = 360,
                        placeholder = Icons.Filled.Image,
                        contentDescription = item.id.toString(),
                        burstVariant = item.provider ?: "",
                    )
                    Text(
                        when {
                            item.objectUrl != null -> "VID"
                            item.provider != null -> "${item.provider} ${item.width ?: "?"}x${item.height ?: "?"}"
                            else -> "${item.width ?: "?"}x${item.height ?: "?"}"
                        },
                        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xAA050505)).padding(6.dp),
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    if (opened) {
                        DetailPill(
                            when {
                                item.objectUrl != null -> "VID"
                                item.provider != null -> "ID ${item.provider}"
                                else -> "ID ${state.selected?.item?.id ?: item.id}"
                            },
                            modifier = Modifier.align(Alignment.TopStart).padding(5.dp),
                        )
                    }
                    // The checkbox appears only after something is selected, so the first
                    // selection has to come from a long press.
                    if (state.selectedItems.isNotEmpty()) {
                        androidx.compose.material3.Checkbox(
                            checked = selected,
                            onCheckedChange = { vm.toggleSelection(item) },
                            modifier = Modifier.align(Alignment.TopStart),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun LibraryCard(item: LibraryItem, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    // Disabled cards are dimmed to 45% opacity, and clickable(enabled = false) ignores taps, while
    // the clip keeps the ripple inside the rounded shape.
    Card(modifier = Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.45f).clip(shape).clickable(enabled = enabled, onClick = onClick), shape = shape) {
        Column {
            // The accessibility text is the first 80 characters of the prompt, or "image" when
            // there is no prompt.
            LoadableImage(item.imageUrl, Modifier.fillMaxWidth().height(92.dp), cacheMaxPx = 420, placeholder = Icons.Filled.Image, contentDescription = item.prompt?.take(80) ?: "image")
            Column(Modifier.padding(10.dp)) {
                Text(item.modelKey ?: if (item.objectUrl != null) "video" else "image", fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // A size appears only when both width and height are known. Provider null with 640
                // by 480 gives "640x480", and if both parts are missing the joined string is blank
                // and the line falls back to createdAt or "ready".
                val meta = listOfNotNull(item.provider, item.width?.let { w -> item.height?.let { h -> "${w}x$h" } }).joinToString(" / ")
                Text(meta.ifBlank { item.createdAt ?: "ready" }, fontSize = 10.sp, color = Color.Gray, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
