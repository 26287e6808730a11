/*
 * Runs M3u8Proxy with P2P disabled between an OkHttp client and a local NanoHTTPD origin, so every
 * request passes straight from the proxy to the origin. It checks the URL mapping of
 * buildProxyUrl, that master playlists pass through unchanged and media playlists are rewritten,
 * and that segment bodies and byte ranges arrive intact. It also checks that segment durations
 * reach SyncTime, that origin failures become 400 with an HTTP error event, and that the server
 * can be stopped and restarted. Shared singletons are set inside the test, and the dispatcher
 * listener is cleared in tearDown.
 */
package app.proxy

import app.cache.net.HttpClient
import app.cache.sync.SyncTime
import app.download.piece.PieceEventListener
import app.download.piece.ProxyConfig
import app.p2p.ChannelClient
import app.p2p.core.EngineException
import app.p2p.core.EventDispatcher
import fi.iki.elonen.NanoHTTPD
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class M3u8ProxyTest {
    /**
     * The two fill patterns differ, so one segment's bytes can't be mistaken for the other's.
     */
    private val seg7 = ByteArray(20000) { (it % 251).toByte() }
    private val seg8 = ByteArray(15000) { (it % 13 + 1).toByte() }
    private val origin = Origin()
    private var proxy: M3u8Proxy? = null
    /**
     * NO_PROXY keeps any system proxy out of the path. With followRedirects off, a redirect would
     * show up as its own status instead of being followed.
     */
    private val client = OkHttpClient.Builder().proxy(Proxy.NO_PROXY).followRedirects(false)
        .readTimeout(10, TimeUnit.SECONDS).build()

    private val master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhi/index.m3u8\n"
    /**
     * A function, not a value, because the origin's port is known only after start(). seg7 is
     * absolute, while seg8 is relative with the range 12000@1000.
     */
    private fun media() = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:7\n" +
        "#EXTINF:4.0,\nhttp://127.0.0.1:${origin.listeningPort}/live/hi/seg7.ts\n" +
        "#EXTINF:4.0,\n#EXT-X-BYTERANGE:12000@1000\nseg8.ts?token=abc\n#EXT-X-ENDLIST\n"

    /** The stream's origin: playlists, two segments (Range honoured) and 404 for anything else. */
    inner class Origin : NanoHTTPD("127.0.0.1", 0) {
        val requests = CopyOnWriteArrayList<String>()

        override fun serve(session: IHTTPSession): Response {
            // The query is logged as well, so the test can check that "token=abc" reached the
            // origin.
            requests.add(session.uri + (session.queryParameterString?.let { "?$it" } ?: ""))
            val body = when (session.uri) {
                "/live/master.m3u8" -> return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", master)
                "/live/hi/index.m3u8" -> return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", media())
                "/live/hi/seg7.ts" -> seg7
                "/live/hi/seg8.ts" -> seg8
                else -> return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no such file")
            }
            // The end of the range is inclusive, as copyOfRange below adds 1 to it.
            val range = session.headers["range"]?.removePrefix("bytes=")?.split("-")
            if (range == null) {
                return newFixedLengthResponse(Response.Status.OK, "video/mp2t", ByteArrayInputStream(body), body.size.toLong())
            }
            val part = body.copyOfRange(range[0].toInt(), range[1].toInt() + 1)
            return newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "video/mp2t", ByteArrayInputStream(part), part.size.toLong())
        }
    }

    @After
    fun tearDown() {
        // The dispatcher is a shared singleton, so its listener is cleared for later tests.
        EventDispatcher.getInstance().listener = null
        proxy?.stopServer()
        origin.stop()
    }

    private fun get(url: String, range: String? = null): okhttp3.Response {
        val builder = Request.Builder().url(url)
        range?.let { builder.header("Range", it) }
        return client.newCall(builder.build()).execute()
    }

    @Test
    fun servesPlaylistsAndSegmentsFromTheOriginWithP2pOff() {
        origin.start()
        // HttpClient.instance and the app context are set before initialize.
        HttpClient.instance = HttpClient(10000)
        ChannelClient.appContext = RuntimeEnvironment.getApplication()
        val config = ProxyConfig.Builder().build()
        config.isP2pEnabled = false
        val proxy = M3u8Proxy.initialize("token", config)!!
        this.proxy = proxy
        // start() returns the port the proxy listens on.
        val port = proxy.start()
        assertTrue(port > 0 && proxy.isServerRunning)
        val originUrl = "http://127.0.0.1:${origin.listeningPort}/live/master.m3u8"
        val playUrl = proxy.buildProxyUrl(URL(originUrl), originUrl)
        // The path stays the same. Only the scheme, host and port are replaced by localhost and
        // the proxy's port.
        assertEquals("http://localhost:$port/live/master.m3u8", playUrl)

        // A master playlist is served as the origin wrote it; the player resolves its variant itself.
        get(playUrl).use {
            assertEquals(200, it.code)
            assertEquals(master, it.body!!.string())
        }
        // The absolute segment URI becomes a proxy path carrying the origin; the relative one is kept.
        val mediaUrl = URL(URL(playUrl), "hi/index.m3u8").toString()
        val rewritten = get(mediaUrl).use { it.body!!.string() }
        // The origin's scheme, host and port, URL-encoded the same way the rewriter writes them.
        val originParam = "http%3A%2F%2F127.0.0.1%3A${origin.listeningPort}"
        assertEquals(media().replace("http://127.0.0.1:${origin.listeningPort}/live/hi/seg7.ts",
            "/live/hi/seg7.ts?_ProxyOrigin_=$originParam"), rewritten)

        // Lines that are not empty and are not tags are the segment URIs in order: the rewritten
        // seg7, then seg8 with its token.
        val lines = rewritten.lines().filter { it.isNotEmpty() && !it.startsWith("#") }
        get(URL(URL(mediaUrl), lines[0]).toString()).use {
            assertEquals(200, it.code)
            assertEquals("video/mp2t", it.header("Content-Type"))
            assertArrayEquals(seg7, it.body!!.bytes())
        }
        // The byte-range segment, asked for with the range its playlist gives.
        get(URL(URL(mediaUrl), lines[1]).toString(), "bytes=1000-12999").use {
            // The range 1000-12999 is 12000 bytes, matching 12000@1000. copyOfRange takes an
            // exclusive end, hence 13000.
            assertEquals(206, it.code)
            assertArrayEquals(seg8.copyOfRange(1000, 13000), it.body!!.bytes())
        }
        assertTrue(origin.requests.containsAll(listOf("/live/hi/seg7.ts", "/live/hi/seg8.ts?token=abc")))
        // Both segments' durations went to the buffer prediction the scheduler reads.
        assertEquals(8000L, SyncTime.getInstance().endTime)

        // Origin errors reach the player as 400, for playlists and for other files; the app hears of the playlist.
        val events = CopyOnWriteArrayList<String?>()
        // Only onHttpError records anything, so events holds just the HTTP error messages.
        EventDispatcher.getInstance().listener = object : PieceEventListener {
            override fun onEventA(event: EngineException) {}
            override fun onEventB(event: EngineException) {}
            override fun onHttpError(event: EngineException) { events.add(event.message) }
            override fun onP2pError(event: EngineException) {}
        }
        get("http://localhost:$port/live/missing.m3u8").use { assertEquals(400, it.code) }
        assertEquals(listOf("request m3u8 failed"), events)
        get("http://localhost:$port/live/hi/key.bin").use { assertEquals(400, it.code) }

        // P2P off: never connected; restartP2p brings a stopped server back on its port.
        assertFalse(proxy.isConnected)
        proxy.stopServer()
        assertFalse(proxy.isServerRunning)
        // restartP2p returns true and the server is running again. The following fetch of playUrl
        // shows it came back on the same port.
        assertTrue(proxy.restartP2p() && proxy.isServerRunning)
        get(playUrl).use { assertEquals(master, it.body!!.string()) }
    }
}
