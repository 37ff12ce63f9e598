package com.zenvolix.bestlink.tools

import android.content.Context
import java.io.File
import java.util.Locale

private fun Context.cacheDirs() = listOfNotNull(cacheDir, externalCacheDir)

private fun File.totalSize(): Long = if (isDirectory) listFiles()?.sumOf { it.totalSize() } ?: 0L else length()

/** Size of the app's internal and external cache folders, e.g. "0B", "512.0KB", "1.25MB". */
fun getTotalCacheSize(context: Context): String {
    val size = context.cacheDirs().sumOf { it.totalSize() }.toDouble()
    val units = listOf("B", "KB", "MB", "GB")
    var value = size
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return if (unit == 0) "${size.toLong()}B" else String.format(Locale.US, "%.2f%s", value, units[unit])
}

/** Deletes everything inside the cache folders; the folders themselves stay. */
fun clearFileCache(context: Context) {
    context.cacheDirs().forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
}
