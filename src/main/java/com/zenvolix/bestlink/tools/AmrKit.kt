package com.zenvolix.bestlink.tools

import com.zenvolix.bestlink.basic.GlobalVar
import java.io.File
import kotlin.math.roundToInt

// AMR-NB voice messages travel as hex text. The watch protocol escapes its frame characters:
// 7D -> 7D01, 5B -> 7D02, 5D -> 7D03, 2A -> 7D04, 2C -> 7D05.
private val AMR_HEADER = "#!AMR\n".toByteArray()
private val ESCAPED = byteArrayOf(0x7D, 0x5B, 0x5D, 0x2A, 0x2C)

/** Bytes of a whole AMR-NB frame (header byte included) by its frame type. */
private val AMR_FRAME_SIZE = intArrayOf(13, 14, 16, 18, 20, 21, 27, 32, 6, 7, 6, 6, 1, 1, 1, 1)

private fun ByteArray.toHex() = joinToString("") { String.format("%02X", it) }

private fun String.hexToBytes() = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }

private fun ByteArray.startsWithHeader() = size >= AMR_HEADER.size && AMR_HEADER.indices.all { this[it] == AMR_HEADER[it] }

/**
 * Hex text of the AMR file at [path]: with its "#!AMR\n" header when [withHeader], and with the
 * protocol's 7D escaping applied when [escape].
 */
fun siphonAmrHexFrame(path: String, withHeader: Boolean, escape: Boolean): String {
    var bytes = File(path).readBytes()
    if (!withHeader && bytes.startsWithHeader()) bytes = bytes.copyOfRange(AMR_HEADER.size, bytes.size)
    if (escape) {
        val out = ArrayList<Byte>(bytes.size)
        bytes.forEach { b ->
            val i = ESCAPED.indexOf(b)
            if (i < 0) out.add(b) else { out.add(0x7D); out.add((i + 1).toByte()) }
        }
        bytes = out.toByteArray()
    }
    return bytes.toHex()
}

/** Seconds of speech in this (unescaped) hex AMR data, 20 ms a frame; the header is optional. */
fun String.getAmrDuration(): Int {
    val bytes = hexToBytes()
    var at = if (bytes.startsWithHeader()) AMR_HEADER.size else 0
    var frames = 0
    while (at < bytes.size) {
        at += AMR_FRAME_SIZE[(bytes[at].toInt() shr 3) and 0x0F]
        frames++
    }
    return (frames * 20 / 1000f).roundToInt()
}

/** Writes the (escaped) hex AMR data to a playable .amr file in the audio folder and returns its path. */
fun genAmrFileWithHexFrame(hex: String): String {
    val raw = hex.hexToBytes()
    val out = ArrayList<Byte>(raw.size + AMR_HEADER.size)
    var i = 0
    while (i < raw.size) {
        val next = raw.getOrNull(i + 1)?.toInt() ?: 0
        if (raw[i] == 0x7D.toByte() && next in 1..5) {
            out.add(ESCAPED[next - 1])
            i += 2
        } else out.add(raw[i++])
    }
    val bytes = out.toByteArray()
    val file = File(GlobalVar.obtain().audioPath + hex.hashCode() + ".amr")
    file.writeBytes(if (bytes.startsWithHeader()) bytes else AMR_HEADER + bytes)
    return file.absolutePath
}
