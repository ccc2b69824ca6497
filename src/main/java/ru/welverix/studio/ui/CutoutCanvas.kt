/*
 * Shows an image with colored rectangular regions on top and turns touch input into region
 * selection, new-region drawing, or zoom and pan of the view. Zoom, pan and an in-progress draft
 * rectangle are state keyed on the url, so a new image resets them. A geometry object built from
 * the container size, image size, zoom and pan places and transforms the image box. A full-size
 * overlay runs the gesture loop and reads the latest geometry, regions, flag and callbacks through
 * rememberUpdatedState. Finished drags and taps are converted to grid points before being reported
 * through onDraw or onSelect.
 */
package ru.welverix.studio.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import ru.welverix.studio.logic.CUTOUT_SCALE
import ru.welverix.studio.logic.CutoutRegion

/**
 * Regions take their color by list index modulo the palette size, so the seventh region (index 6,
 * 6 % 6 = 0) reuses the first color.
 */
private val RegionColors = listOf(
    Color(0xFF8AD7FF),
    Color(0xFFFFC46B),
    Color(0xFF9CFFB0),
    Color(0xFFFF9CD2),
    Color(0xFFC9A6FF),
    Color(0xFF9CFFE8),
)

/**
 * Rectangular region editor over an image. One finger draws a new region or selects an existing
 * one; two fingers zoom and pan the image together with its regions.
 */
@Composable
fun CutoutCanvas(
    url: String,
    regions: List<CutoutRegion>,
    selectedId: Long?,
    enabled: Boolean,
    onSelect: (Long?) -> Unit,
    onDraw: (x1: Int, y1: Int, x2: Int, y2: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val painter = rememberAsyncImagePainter(url)
    // loaded is true only in the Success state; the spinner below shows in every other painter
    // state.
    val loaded = painter.state is AsyncImagePainter.State.Success
    val imageWidth = painter.intrinsicSize.width
    val imageHeight = painter.intrinsicSize.height
    // Keyed on url, so switching images starts unzoomed, unpanned and with no draft.
    var viewZoom by remember(url) { mutableFloatStateOf(1f) }
    var viewPan by remember(url) { mutableStateOf(Offset.Zero) }
    var draft by remember(url) { mutableStateOf<Rect?>(null) }
    val density = LocalDensity.current

    BoxWithConstraints(
        modifier = modifier
            .clipToBounds()
            .background(Color(0xFF0A1020))
            .border(1.dp, Color(0xFF2A3C5C), RoundedCornerShape(14.dp))
    ) {
        val wPx = with(density) { maxWidth.toPx() }
        val hPx = with(density) { maxHeight.toPx() }
        // Rebuilt only when one of its inputs changes; the same instance drives the box layout,
        // the graphics layer and the draft mapping.
        val geometry = remember(wPx, hPx, imageWidth, imageHeight, viewZoom, viewPan) {
            CanvasGeometry.build(wPx, hPx, imageWidth, imageHeight, viewZoom, viewPan)
        }
        // The pointerInput block is keyed on url only, so its coroutine keeps running across
        // recompositions; without these wrappers it would keep the geometry, enabled flag, regions
        // and callbacks from the composition that started it.
        val currentGeometry by rememberUpdatedState(geometry)
        val currentEnabled by rememberUpdatedState(enabled)
        val currentRegions by rememberUpdatedState(regions)
        val currentOnDraw by rememberUpdatedState(onDraw)
        val currentOnSelect by rememberUpdatedState(onSelect)

        // The image and the region canvas share this box, so scaling it around its center and
        // translating it by pan moves both together.
        Box(
            modifier = Modifier
                .offset { IntOffset(geometry.left.roundToInt(), geometry.top.roundToInt()) }
                .size(
                    width = with(density) { geometry.width.toDp() },
                    height = with(density) { geometry.height.toDp() }
                )
                .graphicsLayer {
                    scaleX = geometry.scale
                    scaleY = geometry.scale
                    translationX = geometry.pan.x
                    translationY = geometry.pan.y
                    transformOrigin = TransformOrigin.Center
                }
        ) {
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )

            Canvas(Modifier.fillMaxSize()) {
                // Region coordinates are on a 0..1000 grid relative to the image bounds
                regions.forEachIndexed { index, region ->
                    val left = region.x1.toFloat() / CUTOUT_SCALE * this.size.width
                    val top = region.y1.toFloat() / CUTOUT_SCALE * this.size.height
                    val topLeft = Offset(left, top)
                    // Clamped to at least 1px so a region with zero width or height still draws.
                    val regionSize = Size(
                        max(1f, region.width.toFloat() / CUTOUT_SCALE * this.size.width),
                        max(1f, region.height.toFloat() / CUTOUT_SCALE * this.size.height)
                    )
                    val color = RegionColors[index % RegionColors.size]
                    // A null selectedId highlights nothing; the selected region gets a denser fill
                    // and a thicker outline.
                    val selected = selectedId != null && region.id == selectedId
                    drawRect(color = color.copy(alpha = if (selected) 0.26f else 0.16f), topLeft = topLeft, size = regionSize)
                    drawRect(color = color, topLeft = topLeft, size = regionSize, style = Stroke(if (selected) 3.dp.toPx() else 1.8.dp.toPx()))
                    // The label is the 1-based list position, not the region id. It is drawn
                    // through the platform canvas with a fresh Paint for each region on every
                    // draw.
                    drawContext.canvas.nativeCanvas.drawText(
                        (index + 1).toString(),
                        left + 4.dp.toPx(),
                        top + 14.dp.toPx(),
                        Paint().apply { this.color = android.graphics.Color.WHITE; textSize = 12.dp.toPx(); isAntiAlias = true; setShadowLayer(3f, 0f, 1f, android.graphics.Color.BLACK) }
                    )
                }
                draft?.let { overlay ->
                    // The draft is in the overlay's coordinates; this canvas sits in the offset,
                    // zoomed and panned image box, so the corners are mapped back into it.
                    val half = Offset(geometry.width / 2f, geometry.height / 2f)
                    // Inverts the box transform. Overlay point = (q - half) * scale + half + pan +
                    // (left, top), solved here for box point q. With left and top 0, pan zero,
                    // half (100, 100) and scale 2, overlay point (150, 100) maps to (125, 100).
                    val inBox = { p: Offset -> (p - Offset(geometry.left, geometry.top) - half - geometry.pan) / geometry.scale + half }
                    val rect = Rect(inBox(overlay.topLeft), inBox(overlay.bottomRight))
                    drawRect(Color(0x338AD7FF), rect.topLeft, rect.size)
                    drawRect(Color.White, rect.topLeft, rect.size, style = Stroke(1.5.dp.toPx()))
                }
            }
        }

        if (!loaded) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // studioAccent colors the spinner; it covers the whole container until the image
                // has loaded.
                CircularProgressIndicator(Modifier.size(24.dp), color = studioAccent, strokeWidth = 2.dp)
            }
        }

        // This overlay fills the container and is not transformed, so gesture positions are
        // container coordinates, as the draft mapping and toGrid receive them.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(url) {
                    awaitEachGesture {
                        // requireUnconsumed = false starts the gesture even when the down event
                        // was already consumed.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val start = down.position
                        var current = start
                        var isDrawing = false
                        var isTransforming = false
                        // Runs until every pointer has lifted; one loop covers the whole gesture.
                        do {
                            val event = awaitPointerEvent()
                            val pressed = event.changes.filter { it.pressed }
                            // A second finger cancels any draft in progress and turns the gesture
                            // into a transform.
                            if (pressed.size >= 2) {
                                val zoomChange = event.calculateZoom()
                                val panChange = event.calculatePan()
                                if (zoomChange != 1f || panChange != Offset.Zero) {
                                    draft = null
                                    isDrawing = false
                                    val g = currentGeometry
                                    // Zoom and pan change only when enabled and the geometry has a
                                    // positive width. Moved pointers are still consumed and
                                    // isTransforming is still set when disabled, so the finger
                                    // left after a two-finger touch neither draws nor taps.
                                    if (currentEnabled && g.width > 0f) {
                                        // Zoom stays within 1 to 4. The pan limit is half the
                                        // extra size, for example width 400 at zoom 2 gives maxX =
                                        // 400 * 1 / 2 = 200. At or below 1.02 the pan snaps back
                                        // to zero.
                                        val nextZoom = (viewZoom * zoomChange).coerceIn(1f, 4f)
                                        val maxX = g.width * (nextZoom - 1f) / 2f
                                        val maxY = g.height * (nextZoom - 1f) / 2f
                                        viewZoom = nextZoom
                                        viewPan = if (nextZoom <= 1.02f) Offset.Zero else Offset(
                                            (viewPan.x + panChange.x).coerceIn(-maxX, maxX),
                                            (viewPan.y + panChange.y).coerceIn(-maxY, maxY)
                                        )
                                    }
                                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                                    isTransforming = true
                                }
                            } else if (pressed.size == 1 && !isTransforming && currentEnabled) {
                                current = pressed[0].position
                                // Drawing starts only after the finger moves past touch slop;
                                // shorter movement stays a tap.
                                if (!isDrawing && (current - start).getDistance() > viewConfiguration.touchSlop) isDrawing = true
                                if (isDrawing) {
                                    // Normalized so topLeft is the min corner whatever the drag
                                    // direction.
                                    draft = Rect(min(start.x, current.x), min(start.y, current.y), max(start.x, current.x), max(start.y, current.y))
                                    pressed[0].consume()
                                }
                            }
                        } while (event.changes.any { it.pressed })

                        val g = currentGeometry
                        if (isDrawing) {
                            draft = null
                            // Start and end are sent in drag order, not normalized. If toGrid
                            // returns null for either corner, nothing is reported.
                            val a = g.toGrid(start); val b = g.toGrid(current)
                            if (a != null && b != null) currentOnDraw(a.first, a.second, b.first, b.second)
                        } else if (!isTransforming) {
                            g.toGrid(down.position)?.let { point ->
                                currentOnSelect(currentRegions.lastOrNull { it.contains(point.first, point.second) }?.id)
                            }
                        }
                    }
                }
        )
    }
}
