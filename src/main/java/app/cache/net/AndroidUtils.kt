/*
 * Stateless top-level and extension helpers for cache storage paths, Base64 text, stack trace
 * text, resource closing, content-type checks and byte masking; none shares state, so call order
 * does not matter.
 */
package app.cache.net

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import android.util.Base64

import java.io.Closeable
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.nio.charset.Charset

import okhttp3.MediaType.Companion.toMediaType

fun Context.getCacheDirectory(uniqueName: String): File {
    // The external cache is chosen when storage is mounted or not removable; otherwise the
    // internal cacheDir is used.
    val cachePath = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
        this.externalCacheDir!!.path
    } else {
        cacheDir.path
    }
    val file = File(cachePath + File.separator + uniqueName)
    // mkdirs also creates missing parent folders; an existing directory is reused as is.
    if (!file.exists()) file.mkdirs()
    return file
}

fun String.decodeBase64(): String {
    return String(Base64.decode(this, Base64.DEFAULT), Charset.forName("UTF-8"))
}

fun Throwable.stackTraceToString(): String {
    val writer: Writer = StringWriter()
    printStackTrace(PrintWriter(writer))
    return writer.toString()
}

fun closeQuietly(closeable: Closeable?) {
    try {
        closeable?.close()
    } catch (e: RuntimeException) {
        throw e
    } catch (ignored: Exception) {
    }
}

/**
 * The receiver is a content type. Empty counts as binary; any length under 10000 counts as text;
 * e.g. "image/png" at 500 gives false, "application/json" at 20000 gives false, an unparseable
 * type gives true.
 */
fun String.isBinaryContent(length: Int): Boolean {
    if (TextUtils.isEmpty(this)) {
        return true
    }
    if (length < 10000) {
        return false
    }
    return try {
        val type = this.toMediaType()
        !((type.type.equals("text", ignoreCase = true)) || (type.subtype.equals("xml", ignoreCase = true)) || (type.subtype.equals("json", ignoreCase = true)))
    } catch (e: IllegalArgumentException) {
        true
    }
}

fun xorBytes(bytes: ByteArray?, key: ByteArray): ByteArray? {
    if (bytes == null) {
        return null
    }
    // Empty input or an empty key returns the same array, not a copy.
    if (bytes.isEmpty() || key.isEmpty()) {
        return bytes
    }
    val xor = ByteArray(bytes.size)
    for (i in bytes.indices) {
        // The key repeats cyclically: with a 3-byte key, byte 4 uses key[1]; applying the same key
        // twice restores the input.
        xor[i] = (bytes[i].toInt() xor key[i % key.size].toInt()).toByte()
    }
    return xor
}
