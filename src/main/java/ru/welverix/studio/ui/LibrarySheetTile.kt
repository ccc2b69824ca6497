/*
 * Renders one square, clickable gallery cell with a cropped preview of a library item, plus a
 * dimmed layer and an accent check badge when it is selected. The preview loads the thumbnail URL
 * first and switches once to the fallback URL if that load fails. When no URL is available, it
 * shows a muted upload icon instead. The switch is composition state keyed to the item id.
 */
package ru.welverix.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.welverix.studio.data.LibraryItem
import ru.welverix.studio.logic.libraryFallbackUrl
import ru.welverix.studio.logic.libraryThumbUrl

private val LibraryCell = Color(0xFF141A28)

/** Одна клетка галереи: превью (thumbUrl → fallback url) + оверлей выбора. */
@Composable
fun LibraryTile(item: LibraryItem, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(LibraryCell)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        // Drawn first, because later children of a Box are stacked on top, so the selection layers
        // below cover the image.
        LibraryTileImage(item, Modifier.fillMaxSize())
        if (selected) {
            // Semi-transparent dark scrim over the whole tile to mark selection.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(0x66070A16)))
            // The align modifier is available here because this Box sits in the outer Box's scope,
            // which pins the badge to the top-end corner.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(studioAccent),
                contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Filled.Check,
                    null,
                    Modifier.size(14.dp),
                    tint = androidx.compose.ui.graphics.Color.White)
            }
        }
    }
}

/** Превью клетки: сначала thumb, при ошибке — fallback url, иначе заглушка. */
@Composable
private fun LibraryTileImage(item: LibraryItem, modifier: Modifier) {
    val thumb = libraryThumbUrl(item)
    val full = libraryFallbackUrl(item)
    // Keyed on item.id so a cell reused for a different item starts again from its thumbnail
    // instead of keeping the previous item's fallback switch.
    var useFull by remember(item.id) { mutableStateOf(false) }
    // With useFull false the thumb is loaded; after one failed load with a non-empty full,
    // recomposition picks full.
    val url = if (useFull && full.isNotEmpty()) full else thumb
    if (url.isEmpty()) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Icon(
                Icons.Outlined.Upload,
                null,
                Modifier.size(20.dp),
                tint = studioMuted)
        }
        return
    }
    AsyncImage(
        model = url,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier,
        onError = {
            if (!useFull && url != full && full.isNotEmpty()) {
                useFull = true
            }
        })
}
