/*
 * Drives the streaming engine end to end, as an app and its player would. play reads the
 * arguments, runs the engine's one-time setup, starts the local proxy and gets a proxy URL for the
 * stream. A worker thread then plays through that URL while the test thread keeps the main looper
 * turning in step with wall-clock time. The player fetches the playlist, follows the first variant
 * of a master playlist, waits for P2P, downloads segments through the proxy and compares each one
 * with the origin's bytes. PrintingListener adds P2P download kilobytes into p2pKb, and the player
 * reads that before and after each segment.
 */
package example

import android.os.Looper
import android.util.Log
import app.cache.net.HttpClient
import app.cache.net.getCacheDirectory
import app.download.piece.P2pListener
import app.download.piece.PieceEventListener
import app.download.piece.ProxyConfig
import app.logging.AppLogger
import app.p2p.ChannelClient
import app.p2p.core.EngineException
import app.p2p.core.EventDispatcher
import app.proxy.M3u8Proxy
import app.stream.PeerConnectionManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import websocket.ChannelManager
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The app's part of the engine, run under Robolectric (the engine's Android host):
 *   mvn -q surefire:test -Dtest=EngineExample -Dsurefire.failIfNoSpecifiedTests=false -DredirectOutput=false \
 *     -Dexample.args="STREAM_URL TRACKER_URL TOKEN SEGMENTS STAY_SECONDS [LOG_WS_URL]"
 */
@RunWith(RobolectricTestRunner::class)
class EngineExample {
    /**
     * Running total of P2P kilobytes, written from the listener's callbacks and read on the player
     * thread, hence atomic.
     */
    private val p2pKb = AtomicInteger()

    @Test
    fun play() {
        // An absent property gives "", which splits to a single empty element, so the size check
        // below stops the run with the usage line.
        val args = System.getProperty("example.args", "").trim().split(Regex("\\s+"))
        if (args.size < 5) {
            println("example.args: STREAM_URL TRACKER_URL TOKEN SEGMENTS STAY_SECONDS [LOG_WS_URL]")
            return
        }
        // Destructuring takes the first three arguments; SEGMENTS and STAY_SECONDS are read by
        // index when the player starts, and the optional sixth is the log upload URL.
        val (streamUrl, trackerUrl, token) = args
        val ctx = RuntimeEnvironment.getApplication()

        // The init sequence an app runs once.
        val uploader = args.getOrNull(5)?.let { ChannelManager.Builder(ctx).url(it).autoReconnect(true).build() }
        AppLogger.init(true, false, Log.INFO, uploader)
        // The uploader connects only after the logger holds it; without a sixth argument it is
        // null and this step is skipped.
        uploader?.reconnect()
        HttpClient.instance = HttpClient(10_000)
        // ChannelClient reads appContext with !! when it posts to the tracker and when a channel
        // is joined, so it has to be set before the proxy starts.
        ChannelClient.appContext = ctx
        ChannelClient.cacheDir = ctx.getCacheDirectory("p2p")
        PeerConnectionManager.getOrCreate(ctx)
        val config = ProxyConfig.Builder().build()
        // ChannelClient builds tracker requests as trackerUrl plus a path such as "/channel", so
        // this is the base URL without those paths.
        config.trackerUrl = trackerUrl
        // !! makes a null from initialize fail the test at once.
        val proxy = M3u8Proxy.initialize(token, config)!!
        proxy.setListener(PrintingListener())
        EventDispatcher.getInstance().listener = PrintingEvents()
        proxy.start()
        val playUrl = proxy.buildProxyUrl(URL(streamUrl), streamUrl)
        println("play url: $playUrl")

        // The player runs off the main thread; the main looper keeps turning for the engine, its clock
        // moved on by the real time that passes so that delayed work runs when it is due.
        val player = thread { playAsAPlayer(proxy, playUrl, streamUrl, args[3].toInt(), args[4].toLong()) }
        var last = System.nanoTime()
        // The loop ends once the player thread returns, and also when it dies from an exception.
        while (player.isAlive) {
            Thread.sleep(10)
            val now = System.nanoTime()
            // Each pass advances the looper clock by exactly the nanoseconds elapsed since the
            // previous pass, so it tracks wall time: a pass that took 12 ms advances it 12 ms and
            // runs whatever became due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
        }
        // The server is stopped only after the player has finished its stay.
        proxy.stopServer()
        uploader?.close()
        println("stopped")
    }

    /**
     * Acts as an HLS player on this thread: playlists and segments go through the proxy, and each
     * segment is fetched a second time straight from the origin for comparison.
     */
    private fun playAsAPlayer(proxy: M3u8Proxy, playUrl: String, streamUrl: String, segments: Int, staySeconds: Long) {
        val http = OkHttpClient()
        // Blocking fetch of a whole body; use closes the response, and a missing body throws.
        fun get(url: String): ByteArray =
            http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

        var playlistUrl = playUrl
        var originPlaylistUrl = streamUrl
        var playlist = String(get(playlistUrl))
        // The predicate tests the whole playlist for #EXT-X-STREAM-INF, so a master playlist
        // yields its first URI line and a media playlist yields null.
        val variant = playlist.lines().firstOrNull { playlist.contains("#EXT-X-STREAM-INF") && it.isNotBlank() && !it.startsWith("#") }
        if (variant != null) {
            // The proxy variant URL keeps the variant's query, while the origin URL is resolved
            // against the original stream URL with that query removed.
            playlistUrl = URL(URL(playlistUrl), variant).toString()
            originPlaylistUrl = URL(URL(originPlaylistUrl), variant.substringBefore('?')).toString()
            playlist = String(get(playlistUrl))
        }
        // A viewer that joins a channel gives its peers a few seconds to connect before it buffers.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 200 ms for at most 10 s; on timeout playback goes ahead anyway.
        while (!proxy.isConnected && System.currentTimeMillis() < deadline) Thread.sleep(200)
        Thread.sleep(3_000)
        // A missing #EXT-X-MEDIA-SEQUENCE counts from 0; a tag value of 1200 labels the first
        // printed segment sn=1200 and the next sn=1201.
        val sequence = Regex("#EXT-X-MEDIA-SEQUENCE:(\\d+)").find(playlist)?.groupValues?.get(1)?.toLong() ?: 0L
        // Only URI lines count as segments, taken in playlist order up to SEGMENTS; a shorter
        // playlist yields fewer.
        playlist.lines().filter { it.isNotBlank() && !it.startsWith("#") }.take(segments).forEachIndexed { i, uri ->
            val before = p2pKb.get()
            // Relative URIs resolve against the proxy playlist URL, so each segment is requested
            // through the proxy.
            val bytes = get(URL(URL(playlistUrl), uri).toString())
            // The pause gives the listener callbacks time to add this segment's P2P kilobytes
            // before the difference is read.
            Thread.sleep(300)
            // Checked against the origin's own bytes, fetched directly, to show nothing was altered on the way.
            val same = bytes.contentEquals(get(URL(URL(originPlaylistUrl), uri.substringBefore('?')).toString()))
            // p2pKb is what P2P reported during this segment and httpKb is the rest of its size,
            // floored at zero: 1,048,576 bytes is 1024 KB, and with 700 KB from P2P httpKb is 324;
            // if P2P reported more than the size, it prints 0.
            println("segment sn=${sequence + i} size=${bytes.size} p2pKb=${p2pKb.get() - before} " +
                    "httpKb=${maxOf(0, bytes.size / 1024 - (p2pKb.get() - before))} sameAsOrigin=$same")
        }
        println("staying $staySeconds s for other viewers")
        // The player thread stays alive during this wait, so play keeps turning the looper and the
        // proxy keeps serving.
        Thread.sleep(staySeconds * 1000)
    }

    /**
     * Declared inner so it can add to p2pKb; only the download callback changes state, and the
     * rest just print.
     */
    private inner class PrintingListener : P2pListener {
        override fun onPendingKb(kb: Int) = Unit
        override fun onDownloadKb(kb: Int, speed: Int) {
            p2pKb.addAndGet(kb)
            println("p2p download +$kb kb")
        }
        override fun onUploadKb(kb: Int, speed: Int) = println("p2p upload +$kb kb")
        override fun onPeerList(peers: List<String>) = println("peers: $peers")
        override fun setLoading(loading: Boolean) = println("signal loading: $loading")
        override fun setActive(active: Boolean) = println("p2p active: $active")
    }

    /**
     * Assigned to the EventDispatcher singleton's listener, replacing whatever listener was set
     * before.
     */
    private class PrintingEvents : PieceEventListener {
        override fun onEventA(event: EngineException) = println("event A: ${event.message}")
        override fun onEventB(event: EngineException) = println("event B: ${event.message}")
        override fun onHttpError(event: EngineException) = println("http error: ${event.message}")
        override fun onP2pError(event: EngineException) = println("p2p error: ${event.message}")
    }
}
