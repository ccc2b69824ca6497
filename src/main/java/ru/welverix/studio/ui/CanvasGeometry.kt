package ru.welverix.studio.ui

import androidx.compose.ui.geometry.Offset
import kotlin.math.roundToInt
import ru.welverix.studio.logic.CUTOUT_SCALE

/**
 * Геометрия «вписанного» холста (ContentScale.Fit) с учётом пользовательского zoom/pan.
 *
 * @param left/top    левый‑верхний угол вписанного изображения во VIEW‑координатах (до zoom/pan).
 * @param width/height размер вписанного изображения во VIEW‑единицах (до zoom/pan).
 * @param scale       пользовательский множитель увеличения/уменьшения.
 * @param pan         пользовательский сдвиг изображения.
 */
internal data class CanvasGeometry(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val scale: Float,
    val pan: Offset,
) {
    private val center: Offset get() = Offset(left + width / 2f, top + height / 2f)

    /**
     * Переводит экранную точку ([position]) в грид‑координаты 0..1000.
     * Возвращает null, если точка вне изображения.
     */
    fun toGrid(position: Offset): Pair<Int, Int>? {
        // Zero or negative sizes map no point, and the check also prevents division by zero below.
        if (width <= 0f || height <= 0f) return null
        // Снимаем zoom/pan: переводим точку в координаты вписанного (unscaled) изображения.
        val local = (position - center - pan) / scale + Offset(width / 2f, height / 2f)
        val lx = local.x
        val ly = local.y
        // Points in the letterbox bars or past the image edge return null instead of being clamped
        // to the border.
        if (lx < 0f || ly < 0f || lx > width || ly > height) return null
        // For example, lx = width / 2 gives 500. The coercion only guards float rounding at the
        // edges.
        return (lx / width * CUTOUT_SCALE).roundToInt().coerceIn(0, CUTOUT_SCALE) to
            (ly / height * CUTOUT_SCALE).roundToInt().coerceIn(0, CUTOUT_SCALE)
    }

    companion object {
        fun build(
            viewWidth: Float, viewHeight: Float,
            imageWidth: Float, imageHeight: Float,
            scale: Float, pan: Offset,
        ): CanvasGeometry {
            if (viewWidth <= 0f || viewHeight <= 0f || imageWidth <= 0f || imageHeight <= 0f) {
                // The whole view is used as the image rect here, so toGrid returns null only when
                // a view size is non-positive.
                return CanvasGeometry(0f, 0f, viewWidth, viewHeight, scale, pan)
            }
            // The smaller ratio makes the whole image fit. A 1000x500 view with a 2000x2000 image
            // gives s = 0.25, so the image is 500x500 with left 250 and top 0.
            val s = minOf(viewWidth / imageWidth, viewHeight / imageHeight)
            val w = imageWidth * s
            val h = imageHeight * s
            return CanvasGeometry(
                left = (viewWidth - w) / 2f,
                top  = (viewHeight - h) / 2f,
                width = w, height = h,
                scale = scale, pan = pan,
            )
        }
    }
}
