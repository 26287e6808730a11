/*
 * Computes an HMAC-MD5 of raw bytes and returns it as lowercase hex, two characters per byte.
 */
package app.cache.net

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HashUtils {
    fun toHex(bytes: ByteArray): String {
        val DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
        val length = bytes.size
        val digits = CharArray(length shl 1)
        var k = 0
        for (i in 0 until length) {
            // High nibble first; masking before the shift keeps negative bytes in range: 0xA7
            // gives "a" then "7".
            digits[k++] = DIGITS[(bytes[i].toInt() and 0xf0).ushr(4)]
            digits[k++] = DIGITS[(bytes[i].toInt() and 0x0f)]
        }
        return String(digits)
    }

    fun hmacMd5Hex(data: ByteArray?, key: ByteArray): String {
        return try {
            val secretKey = SecretKeySpec(key, "HmacMD5")
            val mac = Mac.getInstance("HmacMD5")
            mac.init(secretKey)
            val result = mac.doFinal(data)
            toHex(result)
        } catch (ex: Exception) {
            throw RuntimeException(ex)
        }
    }
}
