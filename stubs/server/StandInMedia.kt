/*
 * Stand-in for the studio server (not the real one): the placeholder files it hands out. It makes
 * no AI media; a result image is the job's input or a solid colour drawn from the prompt, a clip
 * is a bare MP4 header of the asked length carrying its first frame, and the update is a tiny zip.
 */
package standin.server

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** Pixel size for an aspect such as "16:9" and a tier such as "2K"; the long side stays small. */
internal fun placeholderSize(aspect: String?, resolution: String?): Pair<Int, Int> {
    val long = when (resolution) { "2K" -> 384; "4K" -> 512; else -> 256 }
    val parts = aspect.orEmpty().split(":").mapNotNull { it.trim().toDoubleOrNull() }
    if (parts.size != 2 || parts[0] <= 0 || parts[1] <= 0) return long to long
    val (w, h) = parts
    return if (w >= h) long to maxOf(1, (long * h / w).toInt()) else maxOf(1, (long * w / h).toInt()) to long
}

/** The same text always gives the same colour, so a result can be told from its prompt. */
internal fun colourOf(seed: String): Color = Color.getHSBColor((seed.hashCode() and 0xffff) / 65535f, 0.55f, 0.85f)

/** Decodes an uploaded image; formats the JVM can't read (webp) give null. */
internal fun decodeImage(bytes: ByteArray?): BufferedImage? =
    bytes?.let { runCatching { ImageIO.read(ByteArrayInputStream(it)) }.getOrNull() }

/** A result image: the input (if any) scaled to the size under a tint of the prompt's colour. */
internal fun resultPng(width: Int, height: Int, seed: String, input: BufferedImage?): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = colourOf(seed)
    g.fillRect(0, 0, width, height)
    if (input != null) {
        g.drawImage(input, 0, 0, width, height, null)
        g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f)
        g.fillRect(0, 0, width, height)
    }
    g.dispose()
    return png(image)
}

/**
 * Cutout layers: one transparent image per `<bbox>x1 y1 x2 y2</bbox>` region of the prompt (0..1000
 * scale) holding that part of the input; with no region the whole input is one layer.
 */
internal fun cutoutLayers(prompt: String, input: BufferedImage?): List<ByteArray> {
    val source = input ?: BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB).also {
        val g = it.createGraphics(); g.color = colourOf(prompt); g.fillRect(0, 0, 256, 256); g.dispose()
    }
    val boxes = Regex("<bbox>\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*</bbox>").findAll(prompt)
        .map { m -> m.groupValues.drop(1).map { it.toInt().coerceIn(0, 1000) } }
        .toList().ifEmpty { listOf(listOf(0, 0, 1000, 1000)) }
    return boxes.map { (x1, y1, x2, y2) ->
        val layer = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
        val g = layer.createGraphics()
        g.clipRect(x1 * source.width / 1000, y1 * source.height / 1000,
            (x2 - x1) * source.width / 1000, (y2 - y1) * source.height / 1000)
        g.drawImage(source, 0, 0, null)
        g.dispose()
        png(layer)
    }
}

private fun png(image: BufferedImage): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

/** A bare MP4 (ftyp + moov/mvhd with the duration) whose free box carries the first frame. */
internal fun placeholderClip(seconds: Double, frame: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    fun box(type: String, body: DataOutputStream.() -> Unit) {
        val inner = ByteArrayOutputStream().also { DataOutputStream(it).body() }.toByteArray()
        data.writeInt(inner.size + 8); data.writeBytes(type); data.write(inner)
    }
    box("ftyp") { writeBytes("isom"); writeInt(512); writeBytes("isomiso2mp41") }
    val moov = ByteArrayOutputStream().also { buffer ->
        val d = DataOutputStream(buffer)
        d.writeInt(108); d.writeBytes("mvhd")
        d.writeInt(0); d.writeInt(0); d.writeInt(0) // version, flags, creation, modification
        d.writeInt(1000); d.writeInt((seconds * 1000).toInt())
        d.writeInt(0x00010000); d.writeShort(0x0100); d.write(ByteArray(10))
        intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).forEach(d::writeInt)
        d.write(ByteArray(24)); d.writeInt(2)
    }.toByteArray()
    box("moov") { write(moov) }
    box("free") { write(frame) }
    return out.toByteArray()
}

/** Seconds from the first mvhd box of an MP4/MOV/M4A file; null when there is none. */
internal fun mp4Seconds(bytes: ByteArray): Double? {
    val tag = "mvhd".toByteArray()
    val at = (0..bytes.size - 40).firstOrNull { i -> tag.indices.all { bytes[i + it] == tag[it] } } ?: return null
    fun num(from: Int, size: Int): Long = (0 until size).fold(0L) { acc, k -> (acc shl 8) or (bytes[from + k].toLong() and 0xff) }
    val v1 = bytes[at + 4].toInt() == 1
    val scale = num(at + if (v1) 24 else 16, 4)
    val length = if (v1) num(at + 28, 8) else num(at + 20, 4)
    return if (scale > 0) length.toDouble() / scale else null
}

/** The update "package": a zip (so it starts with PK) holding one note. */
internal fun updatePackage(versionName: String): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip ->
        zip.putNextEntry(ZipEntry("stand-in.txt"))
        zip.write("Stand-in update package $versionName; not installable.\n".toByteArray())
        zip.closeEntry()
    }
}.toByteArray()
