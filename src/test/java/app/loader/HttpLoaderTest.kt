/*
 * Tests the HTTP side of segment loading against a local NanoHTTPD origin. First,
 * ProgressResponseBody and ChunkingSource must cut a body into 64000-byte pieces, report the
 * content length once and flag only the last piece as done, whatever sizes the reads use. Then
 * loadSegment runs for a whole segment, a missing one and an unreachable one. Loaded receives the
 * finished bytes or the error code through SegmentListener, and as a subscriber of the
 * SegmentBroadcaster it is handed, it also gets the same bytes piece by piece.
 */
package app.loader

import app.download.piece.ProxyConfig
import app.download.piece.SegmentHandler
import app.download.piece.SegmentListener
import fi.iki.elonen.NanoHTTPD
import hls.segment.BroadcastReceiver
import hls.segment.HlsSegment
import hls.segment.ProgressResponseBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A segment origin on 127.0.0.1: /segN.ts is `segment(N)`, Range honoured; logs each request with its Range. */
class TestOrigin : NanoHTTPD("127.0.0.1", 0) {
    /**
     * NanoHTTPD serves on its own threads while the test reads this list, hence the copy-on-write
     * list.
     */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * listeningPort is known only after start(), so url() must be called once the server is
     * running.
     */
    fun url(sn: Long) = "http://127.0.0.1:$listeningPort/seg$sn.ts"

    override fun serve(session: IHTTPSession): Response {
        // The header is looked up by its lower-case name, which is how NanoHTTPD keys request
        // headers.
        val range = session.headers["range"]
        requests.add(session.uri + (range?.let { " $it" } ?: ""))
        // Any path that is not /segN.ts gets a 404. The loader test relies on this to produce its
        // error code.
        val sn = Regex("/seg(\\d+)\\.ts").matchEntire(session.uri)?.groupValues?.get(1)?.toLong()
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no such file")
        var body = segment(sn)
        var status = Response.Status.OK
        if (range != null) {
            // The end of the range is inclusive, so "bytes=0-9" returns 10 bytes with status 206.
            val (from, to) = range.removePrefix("bytes=").split("-").map { it.toInt() }
            body = body.copyOfRange(from, to + 1)
            status = Response.Status.PARTIAL_CONTENT
        }
        return newFixedLengthResponse(status, "video/mp2t", ByteArrayInputStream(body), body.size.toLong())
    }

    companion object {
        /** 200000 bytes (three 64000-byte pieces and one of 8000), different for each sn. */
        fun segment(sn: Long) = ByteArray(200000) { ((it * 7 + sn * 31) % 251).toByte() }
    }
}

class HttpLoaderTest {
    /**
     * Pieces records every callback, so a test can compare the lengths, piece sizes, done flags
     * and the rejoined bytes against the source data.
     */
    private class Pieces : ProgressResponseBody.ProgressListener {
        val lengths = ArrayList<Long>()
        val sizes = ArrayList<Int>()
        val done = ArrayList<Boolean>()
        val bytes = ByteArrayOutputStream()
        override fun onContentLength(contentLength: Long) { lengths.add(contentLength) }
        override fun onBuffer(buffer: ByteBuffer, done: Boolean) {
            sizes.add(buffer.remaining()); this.done.add(done)
            // Copies from the buffer's position, so only the bytes still remaining in each piece
            // are appended.
            bytes.write(buffer.array(), buffer.position(), buffer.remaining())
        }
    }

    @Test
    fun chunkingSourceCutsPiecesOf64000AndFlagsOnlyTheLast() {
        // Splitting 150000 bytes at 64000 gives 64000, 64000 and 150000 - 128000 = 22000.
        val data = ByteArray(150000) { (it % 253).toByte() }
        // Small reads through the body's buffered source, then one read that takes everything.
        val small = Pieces()
        // readByteArray pulls the body through its own buffered source, which reads in smaller
        // steps.
        assertArrayEquals(data, ProgressResponseBody(data.toResponseBody(), small).source().readByteArray())
        val large = Pieces()
        // ChunkingSource gets the body and a Buffer already holding the data. The loop asks for up
        // to 1000000 bytes per read until read returns -1.
        val source = ChunkingSource(ProgressResponseBody(data.toResponseBody(), large), Buffer().write(data))
        val sink = Buffer()
        while (source.read(sink, 1_000_000L) != -1L) { }
        // Both reading styles must produce the same callbacks: one content length, the same piece
        // sizes and done flags, and the same bytes.
        for (p in listOf(small, large)) {
            assertEquals(listOf(150000L), p.lengths)
            assertEquals(listOf(64000, 64000, 22000), p.sizes)
            assertEquals(listOf(false, false, true), p.done)
            assertArrayEquals(data, p.bytes.toByteArray())
        }
        // An empty body is passed through without pieces.
        val empty = Pieces()
        // Reading a zero-length body returns nothing and never calls onBuffer.
        assertEquals(0, ProgressResponseBody(ByteArray(0).toResponseBody(), empty).source().readByteArray().size)
        assertTrue(empty.sizes.isEmpty())
    }

    /**
     * Loaded does three jobs: it receives the final result or error, it subscribes to the
     * broadcaster, and it acts as the handler. results therefore holds either a ByteArray or a
     * message string.
     */
    private class Loaded : SegmentListener, BroadcastReceiver, SegmentHandler {
        val results = LinkedBlockingQueue<Any>()
        val relayed = ByteArrayOutputStream()
        var lastFlag = false
        var builder: SegmentBroadcaster? = null
        /**
         * It subscribes the moment the broadcaster is created, so it sees every piece from the
         * first one on.
         */
        override fun onBuilderCreated(builder: SegmentBroadcaster) { this.builder = builder; builder.subscribe(false, this) }
        override fun onSegmentLoaded(body: ByteArray, contentType: String) { results.add(body) }
        override fun onSegmentError(segId: String, errCode: Int, tooManyErrors: Boolean) { results.add("$segId $errCode") }
        override fun getRemotePeerId() = "downstream"
        override fun onAbort(reason: String) { results.add(reason) }
        /**
         * Stored pieces handed over as a list are replayed through onBuffer with last set to
         * false.
         */
        override fun onBuffers(bufArr: List<ByteBuffer>) { bufArr.forEach { onBuffer(it, false) } }
        override fun onBuffer(data: ByteBuffer, last: Boolean) {
            relayed.write(data.array(), data.position(), data.remaining()); lastFlag = last
        }
    }

    @Test
    fun httpLoadRelaysPiecesToSubscribersAndReportsFailures() {
        val origin = TestOrigin().apply { start() }
        try {
            val config = ProxyConfig()
            val loaded = Loaded()
            // Loads sn 3 with no extra headers. The result is awaited on the queue for up to ten
            // seconds.
            loadSegment(HlsSegment(0, 3, origin.url(3), null, config), null, loaded, OkHttpClient(), true)
            assertArrayEquals(TestOrigin.segment(3), loaded.results.poll(10, TimeUnit.SECONDS) as ByteArray)
            // A subscriber from the start got every piece as it arrived, the last one flagged.
            assertArrayEquals(TestOrigin.segment(3), loaded.relayed.toByteArray())
            assertTrue(loaded.lastFlag)
            val builder = loaded.builder!!
            // 200000 bytes make four pieces: three of 64000 and one of 8000.
            assertEquals(4, builder.pieceMsg.attachments)
            assertTrue(builder.finished && builder.handlers.isEmpty())
            // A late subscriber is served from the stored pieces alone.
            val late = Loaded()
            // relayed is read right after subscribe, so the stored pieces are delivered during the
            // subscribe call itself.
            builder.subscribe(false, late)
            assertArrayEquals(TestOrigin.segment(3), late.relayed.toByteArray())
            assertTrue(builder.handlers.isEmpty())

            // An error status is reported with its code, not as segment data.
            val missing = Loaded()
            // Replacing the file name means the path no longer matches, so the origin answers 404.
            // The segment built from 0 and 5 reports its id as "0-5".
            loadSegment(HlsSegment(0, 5, origin.url(5).replace("seg5", "none"), null, config), null, missing, OkHttpClient(), false)
            assertEquals("0-5 404", missing.results.poll(10, TimeUnit.SECONDS))

            // Nothing listens on the stopped origin's port: status 0.
            val url = origin.url(4)
            // The origin is stopped before the load, so the connection fails. The Range header
            // passed as an extra header makes no difference to the code 0.
            origin.stop()
            val failed = Loaded()
            loadSegment(HlsSegment(0, 4, url, null, config), mapOf("Range" to "bytes=0-9"), failed, OkHttpClient(), false)
            assertEquals("0-4 0", failed.results.poll(10, TimeUnit.SECONDS))
        } finally {
            // Stopping again in finally also shuts the origin down if an assertion fails early.
            origin.stop()
        }
    }
}
