/*
 * Turns a string into the lowercase hex MD5 digest of its platform-default-charset bytes.
 */
package app.loader

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

fun md5Hex(key: String): String {
    try {
        val digest = MessageDigest.getInstance("MD5")
        val hash = digest.digest(key.toByteArray())
        val hexString = StringBuffer()
        for (b in hash) {
            // Each byte, negative or not, becomes two hex digits, so the result is always 32
            // characters.
            val hex = String.format("%02x", b)
            hexString.append(hex)
        }
        return hexString.toString()
    } catch (e: NoSuchAlgorithmException) {
        throw IllegalStateException(e)
    }
}
