/*
 * Handles the HTTP result for one HLS segment on behalf of a SyncLoader. It updates the loader's
 * HTTP speed estimate and fills still-empty buffer slots with chunks of the body, or reports a
 * synthesizer error on failure. It does nothing once the loader is destroyed.
 */
package app.stream

import app.download.piece.SegmentListener
import com.orhanobut.logger.Logger
import hls.segment.HlsSegment

class SegmentLoadListener : SegmentListener {
    val loader: SyncLoader
    val segment: HlsSegment
    val startTime: Long
    val segmentIndex: Int // 当前片段索引

    constructor(
        loader: SyncLoader,
        segment: HlsSegment,
        startTime: Long,
        segmentIndex: Int
    ) {
        this.loader = loader
        this.segment = segment
        this.startTime = startTime
        this.segmentIndex = segmentIndex
    }

    override fun onSegmentLoaded(body: ByteArray, contentType: String) {
        if (loader.destroyed) {
            return
        }
        // 至少按 1 毫秒计算，避免除零
        val cost = (System.currentTimeMillis() - startTime).coerceAtLeast(1L)
        // Bytes per millisecond, blended 0.4 old to 0.6 new: an old value of 1000 and 300000 bytes
        // in 200 ms give a speed of 1500, so the new estimate is 1300.
        val speed = (body.size / cost).toInt()
        loader.bandwidth.httpSpeed =
            (loader.bandwidth.httpSpeed * 0.4 + speed * 0.6).toInt()
        val chunks = BufferUtils.splitIntoChunks(body)
        // Chunk i goes to slot segmentIndex + 1 + i, and onPieceLoaded receives slot + 1. For
        // example, index 4 with three chunks fills slots 5, 6 and 7, passing 6, 7 and 8. Filled
        // slots are skipped.
        var startIndex = this.segmentIndex + 1

        (0..<chunks.size).forEach { i ->
            if (loader.destroyed) {
                // forEach is inline, so this return leaves onSegmentLoaded entirely.
                return
            }
            if (startIndex > loader.buffers!!.size - 1) {
                Logger.e("fromIndex > bufArr size")
                return
            }

            if (loader.buffers?.get(startIndex) == null) {
                val fromIndex = startIndex + 1
                loader.onPieceLoaded(false, fromIndex, chunks[i], false)
            }
            startIndex++
        }
    }

    override fun onSegmentError(segId: String, errCode: Int, tooManyErrors: Boolean) {
        if (loader.destroyed) {
            return
        }
        loader.listener.onSynthesizerError(loader.info, segment)
    }
}
