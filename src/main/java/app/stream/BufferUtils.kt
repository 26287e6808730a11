/*
 * Provides a shared main-looper handler, two STUN server URIs, and a helper that cuts a byte array
 * into read-ready ByteBuffers of at most 64000 bytes each. The chunks keep the array's order, and
 * an empty array gives an empty list.
 */
package app.stream

import android.os.Handler
import android.os.Looper
import java.nio.Buffer
import java.nio.ByteBuffer

object BufferUtils {
    private val MAIN_HANDLER = Handler(Looper.getMainLooper())

    val STUN_SERVERS = arrayOf("stun:stun.l.google.com:19302", "stun:global.stun.twilio.com:3478?transport=udp")

    fun getMainHandler(): Handler = MAIN_HANDLER

    // 将 ByteArray 分割成多个 ByteBuffer 片段
    fun splitIntoChunks(buffer: ByteArray): List<ByteBuffer> {
        val totalSize = buffer.size
        val chunks = mutableListOf<ByteBuffer>()

        // For 150000 bytes this gives 2 full chunks and a last chunk of 22000 bytes.
        val fullChunks = totalSize / 64000 // 计算完整块数
        val remainder = totalSize % 64000 // 计算剩余字节数
        var offset = 0

        for (i in 0 until fullChunks) {
            val chunkBuffer = ByteBuffer.allocate(64000)
            chunkBuffer.put(buffer, offset, 64000)
            (chunkBuffer as Buffer).flip()
            chunks.add(chunkBuffer)
            offset += 64000
        }

        if (remainder > 0) {
            val chunkBuffer = ByteBuffer.allocate(remainder)
            chunkBuffer.put(buffer, offset, remainder)
            (chunkBuffer as Buffer).flip()
            chunks.add(chunkBuffer)
        }

        return chunks
    }
}
