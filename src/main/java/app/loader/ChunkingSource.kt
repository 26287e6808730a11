/*
 * Wraps a source so that each read also measures the bytes newly added to the sink and copies them
 * out of the sink, by offset, as fixed-size pieces for the progress listener. The first read
 * reports the content length once. Offsets are chunkIndex times 64000 from the sink's start, so
 * the sink must keep every byte read so far. Each read sends at most one full piece, and whatever
 * is left is split up when the stream ends.
 */
package app.loader

import java.io.IOException
import java.nio.ByteBuffer
import hls.segment.ProgressResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.Source

// Hands the data read into the sink to the progress listener in pieces of 64000 bytes
class ChunkingSource(private val body: ProgressResponseBody, delegate: Source) : ForwardingSource(delegate) {
    private var pendingBytes = 0L
    private var chunkIndex = 0
    private var started = false
    private var lastPosition = 0L

    @Throws(IOException::class)
    @Suppress("NAME_SHADOWING")
    override fun read(sink: Buffer, byteCount: Long): Long {
        val byteCount = super.read(sink, byteCount)
        val totalBytes = body.responseBody.contentLength()
        if (!started) {
            started = true
            body.progressListener.onContentLength(totalBytes)
        }
        // With a zero content length no piece is ever produced; only the byte count passes
        // through.
        if (totalBytes == 0L)
            return byteCount
        // The growth of the sink since the last call is the new data, which holds only while
        // nobody consumes the sink between reads.
        pendingBytes += sink.size - lastPosition
        lastPosition = sink.size
        val finished = byteCount == -1L

        // Even if more than one piece is pending, only one is sent here, and the backlog waits for
        // the end of the stream.
        if (pendingBytes >= 64000L) {
            pendingBytes -= 64000L
            var piece = Buffer()
            sink.copyTo(piece, (chunkIndex * 64000).toLong(), 64000L)
            chunkIndex++
            body.progressListener.onBuffer(ByteBuffer.wrap(piece.readByteArray()), finished && pendingBytes == 0L)
        }
        if (finished) {
            if (pendingBytes > 0L) {
                if (pendingBytes <= 64000L) {
                    val piece = Buffer()
                    sink.copyTo(piece, (chunkIndex * 64000).toLong(), sink.size - (chunkIndex * 64000).toLong())
                    body.progressListener.onBuffer(ByteBuffer.wrap(piece.readByteArray()), true)
                } else {
                    // For example, 150000 bytes left at the end gives q = 2 and r = 22000, so
                    // three pieces go out and only the last is flagged done.
                    var startIndex = (chunkIndex * 64000).toLong()
                    val sizeToRead = sink.size - startIndex
                    val pieces: MutableList<Buffer> = ArrayList<Buffer>()
                    val q: Long = sizeToRead / 64000L
                    val r: Long = sizeToRead % 64000L
                    var i: Long = 0L
                    while (i < q) {
                        val piece = Buffer()
                        sink.copyTo(piece, startIndex, 64000L)
                        pieces.add(piece)
                        startIndex += 64000L
                        i++
                    }
                    if (r > 0) {
                        val piece = Buffer()
                        sink.copyTo(piece, startIndex, r)
                        pieces.add(piece)
                    }
                    for (index in pieces.indices) {
                        body.progressListener.onBuffer(ByteBuffer.wrap(pieces[index].readByteArray()), index == pieces.size - 1)
                    }

                }
            }
        }
        return byteCount
    }

}
