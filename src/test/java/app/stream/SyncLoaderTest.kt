/*
 * Tests SyncLoader, which builds a segment from pieces that arrive from the front (forward) and
 * the back (reverse). When sync is called, it fetches the gap between the two ends with an HTTP
 * Range request. Results gathers outputs and errors in one queue; an output carries the segment
 * and the number of bytes that came from each source. The Range tests check the exact byte range
 * sent to TestOrigin and how the bytes are split between HTTP and p2p.
 */
package app.stream

import app.download.piece.LoadListener
import app.download.piece.ProxyConfig
import app.loader.TestOrigin
import hls.segment.HlsSegment
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SyncLoaderTest {
    /**
     * A plain OkHttpClient, so Range requests go directly to the local TestOrigin.
     */
    private val config = ProxyConfig().apply { httpOptions = OkHttpClient() }
    private val data = TestOrigin.segment(1)
    /**
     * Segment 1 splits into four chunks, addressed below as piece indices 1 to 4.
     */
    private val chunks = BufferUtils.splitIntoChunks(data)

    private class Results : LoadListener {
        val queue = LinkedBlockingQueue<Any>()
        override fun onSynthesizerOutput(segment: HlsSegment, info: SynthesizerInfo) { queue.add(segment to info) }
        // Errors go into the same queue as outputs, so a test can poll once and check which kind
        // arrived.
        override fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, segment: HlsSegment?) { queue.add(pieceMsg) }
        fun output(): Pair<HlsSegment, SynthesizerInfo> {
            @Suppress("UNCHECKED_CAST")
            return queue.poll(10, TimeUnit.SECONDS) as Pair<HlsSegment, SynthesizerInfo>
        }
    }

    /** A loader for sn 1 that has had its PIECE header, as SegmentScheduler.onPieceLoaded leaves it. */
    private fun loader(results: Results, rangeSupported: Boolean, segment: HlsSegment? = null) =
        SyncLoader(BandwidthEstimator(), config, 1, 0, rangeSupported, results, segment?.let { SynthesizerExtra(it, 2000) }).apply {
            // The piece message names sn 1 and segId "0-1", together with the segment's full size
            // and chunk count.
            info = DataChannelPieceMsg(1, "0-1", 0, data.size, chunks.size, false)
            // The reverse end starts just past the last chunk, so no piece has come from the back
            // yet.
            reverseOffset = chunks.size
            // One empty slot for each chunk, filled as pieces arrive.
            buffers = arrayOfNulls(chunks.size)
            startTime = System.currentTimeMillis()
        }

    @Test
    fun forwardAndReversePiecesMeetInTheMiddle() {
        val results = Results()
        val syn = loader(results, false)
        // Piece indices start at 1: forward piece 1 is chunks[0], and reverse piece 4 is
        // chunks[3].
        assertTrue(syn.onPieceLoaded(false, 1, chunks[0], true))
        assertTrue(syn.onPieceLoaded(true, 4, chunks[3], true))
        // A repeat of the last piece on one side and an index past the end are rejected.
        assertFalse(syn.onPieceLoaded(true, 4, chunks[3], true))
        assertFalse(syn.onPieceLoaded(false, 5, chunks[1], true))
        assertTrue(syn.onPieceLoaded(true, 3, chunks[2], true))
        // Piece 2 fills the last gap between the two ends, after which the whole segment is output
        // with every byte counted as p2p and none as HTTP.
        assertFalse(syn.onPieceLoaded(false, 2, chunks[1], true))
        val (segment, info) = results.output()
        assertEquals("0-1", segment.segId)
        assertArrayEquals(data, segment.data)
        assertEquals(0, info.httpBytes)
        assertEquals(data.size, info.p2pBytes)

        // Without bytes or without Range support, a sync fails at once.
        val empty = Results()
        // No piece has been loaded, so sync reports an error that carries the loader's own piece
        // message, sn 1.
        loader(empty, true).sync(true, true)
        assertEquals(1L, (empty.queue.poll() as DataChannelPieceMsg).sn)
        val noRange = Results()
        // This loader was built without Range support, so one loaded piece is not enough and the
        // sync fails.
        loader(noRange, false).apply { onPieceLoaded(false, 1, chunks[0], true) }.sync(false, false)
        assertTrue(noRange.queue.poll() is DataChannelPieceMsg)
    }

    @Test
    fun httpRangeResumeFillsTheGapBetweenTheEnds() {
        val origin = TestOrigin().apply { start() }
        try {
            val results = Results()
            // An empty header map means the request comes with no Range of its own.
            val segment = HlsSegment(0, 1, origin.url(1), null, config).apply { headers = mutableMapOf() }
            val syn = loader(results, true, segment)
            syn.onPieceLoaded(false, 1, chunks[0], true)
            syn.onPieceLoaded(true, 4, chunks[3], true)
            syn.sync(false, false)
            val (output, info) = results.output()
            assertArrayEquals(data, output.data)
            // Only the two middle pieces came over HTTP.
            assertEquals(listOf("/seg1.ts bytes=64000-191999"), origin.requests)
            assertEquals(128000, info.httpBytes)
            // The p2p count is everything outside the gap, that is the first and the last chunk.
            assertEquals(data.size - 128000, info.p2pBytes)
            // The HTTP fetch also feeds a speed into the loader's BandwidthEstimator.
            assertTrue(syn.bandwidth.httpSpeed > 0)

            // An open-ended Range resumes up to where the reverse pieces begin.
            origin.requests.clear()
            val openEnded = HlsSegment(0, 1, origin.url(1), null, config).apply { headers = mutableMapOf("Range" to "bytes=0-") }
            val partResults = Results()
            val part = loader(partResults, true, openEnded)
            part.onPieceLoaded(false, 1, chunks[0], true)
            part.onPieceLoaded(true, 4, chunks[3], true)
            part.sync(false, false)
            assertArrayEquals(data, partResults.output().first.data)
            // The open-ended "bytes=0-" header gives the same range as before, ending at 191999
            // and not at the end of the segment.
            assertEquals(listOf("/seg1.ts bytes=64000-191999"), origin.requests)
        } finally {
            // The origin is stopped even when an assertion fails.
            origin.stop()
        }
    }
}
