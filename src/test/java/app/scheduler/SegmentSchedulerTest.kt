/*
 * Checks that SegmentScheduler loads a segment over HTTP from a local TestOrigin, serves the same
 * segment again from its cache, and ends a load at once when the origin cannot be reached. A
 * second test joins two schedulers as peers through DcPeer objects whose signals are relayed
 * inside the process. It then checks that B takes a segment from A's cache, turns to HTTP when A
 * answers that a piece is missing, and learns when A evicts a segment. setUp installs the shared
 * HttpClient and a fresh ChannelClient cache folder before any test builds a scheduler. Every
 * scheduler made through scheduler() is kept so tearDown can destroy it before the origin stops.
 */
package app.scheduler

import app.cache.net.HttpClient
import app.cache.sync.SyncTime
import app.download.piece.DcPeer
import app.download.piece.DcPeerListener
import app.download.piece.ProxyConfig
import app.loader.TestOrigin
import app.p2p.ChannelClient
import app.p2p.Peer
import app.stream.PeerConnectionManager
import app.stream.SegmentTracker
import com.google.common.util.concurrent.MoreExecutors
import com.google.gson.JsonObject
import hls.segment.HlsSegment
import hls.segment.SegmentState
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SegmentSchedulerTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val origin = TestOrigin()
    /**
     * Every scheduler built by scheduler() is collected here, so tearDown destroys all of them
     * even when an assertion stops a test partway.
     */
    private val schedulers = ArrayList<SegmentScheduler>()

    @Before
    fun setUp() {
        origin.start()
        // Static state read by every scheduler is replaced before each test: a new HttpClient, and
        // a cache folder under the rule's temporary directory, so no cached segment carries over
        // between tests.
        HttpClient.instance = HttpClient(10000)
        ChannelClient.cacheDir = tmp.newFolder()
    }

    @After
    fun tearDown() {
        // JUnit runs @After even when a test fails, so schedulers are destroyed and the origin is
        // stopped in every case; schedulers go first, while the origin is still up.
        schedulers.forEach { it.destroy() }
        origin.stop()
    }

    /**
     * The 8000 ms segment wait sets the bound for the failed-load check below, which must finish
     * within half of it (4000 ms).
     */
    private fun config() = ProxyConfig().apply { diskCacheSize = 10_000_000L; segmentWaitTimeout = 8000L }

    private fun scheduler(config: ProxyConfig) = SegmentScheduler(config, null, false).also { schedulers.add(it) }

    @Test
    fun loadsFromHttpThenFromTheCache() {
        val config = config()
        val scheduler = scheduler(config)
        val first = scheduler.loadSegment(HlsSegment(0, 1, origin.url(1), null, config))
        assertArrayEquals(TestOrigin.segment(1), first!!.data)
        // The second load asks for the same URL; origin.requests still lists /seg1.ts only once,
        // which shows this copy came from the cache.
        val again = scheduler.loadSegment(HlsSegment(0, 1, origin.url(1), null, config))
        assertArrayEquals(TestOrigin.segment(1), again!!.data)
        assertEquals(listOf("/seg1.ts"), origin.requests)
        // An unreachable origin still completes the waiter, with no data, at once: not after the
        // wait's timeout, even when the completion lands before the wait starts (here a client
        // that calls back on the loading thread).
        config.httpOptions = OkHttpClient.Builder().dispatcher(Dispatcher(MoreExecutors.newDirectExecutorService())).build()
        val start = System.currentTimeMillis()
        // The URL points at port 1 on the loopback address, where the test expects no server to
        // answer.
        val failed = scheduler.loadSegment(HlsSegment(0, 2, "http://127.0.0.1:1/seg2.ts", null, config))
        assertNotNull(failed)
        assertNull(failed!!.data)
        // 4000 ms is half the 8000 ms segmentWaitTimeout, so passing shows the waiter was
        // completed by the failure and not released by the timeout.
        assertTrue(System.currentTimeMillis() - start < 4000)
    }

    /** ChannelClient's part for one peer: METADATA on open, tracker and addPeer on METADATA, signals to the other side. */
    private class Side(val scheduler: SegmentScheduler) : DcPeerListener {
        /**
         * Completed once this side's DcPeer is built; the other side's onSignal blocks on this
         * future for up to 5 seconds, so a signal that arrives before the DcPeer exists waits for
         * it.
         */
        val peer = CompletableFuture<DcPeer>()
        lateinit var remote: Side
        override fun onPeerOpened(peer: DcPeer) = scheduler.sendMetaData(peer)
        override fun onMetadata(peer: DcPeer, field: Map<Int, Array<Long>>) {
            // The tracker is set on the peer before addPeer, so the scheduler already sees the
            // peer's advertised segments when it adds the peer.
            peer.segmentTracker = SegmentTracker(false, field)
            scheduler.addPeer(peer, field)
        }
        override fun onSignal(peer: DcPeer, data: JsonObject) = remote.peer.get(5, TimeUnit.SECONDS).receiveSignal(data)
        /**
         * Failures, closes, peer lists and other JSON messages play no part in these tests, so
         * these callbacks do nothing.
         */
        override fun onPeerFailed(peer: DcPeer, fatal: Boolean) {}
        override fun onPeerClosed(peer: DcPeer, fatal: Boolean) {}
        override fun onGetPeers(peer: DcPeer) {}
        override fun onPeers(peer: DcPeer, peers: List<Peer>) {}
        override fun onSignal(peer: DcPeer, action: String, toPeerId: String, fromPeerId: String, data: JsonObject, reason: String?, fatal: Boolean) {}
        override fun onJsonMessage(peer: DcPeer, json: JsonObject) {}
    }

    /**
     * Polls the condition every 20 ms and fails with the given message once 10 seconds pass; a
     * condition that becomes true after 100 ms returns after about five polls.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue(what, System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun loadsFromAPeersCacheAndFallsBackToHttpOnPieceNotFound() {
        // The PeerConnectionManager is obtained for the Robolectric application before any DcPeer
        // is built.
        PeerConnectionManager.getOrCreate(RuntimeEnvironment.getApplication())
        // A's disk cache is kept small so that, as the eviction step below relies on, it holds
        // only two segments.
        val configA = config().apply { diskCacheSize = 450000L }
        val configB = config()
        val a = Side(scheduler(configA))
        val b = Side(scheduler(configB))
        a.remote = b
        b.remote = a
        // B's DcPeer is created before A's, so the signals A starts sending already have a peer to
        // reach.
        b.peer.complete(DcPeer("B", "A", false, configB, b, false, "channel", null, null))
        a.peer.complete(DcPeer("A", "B", true, configA, a, true, "channel", null, null))
        // Both schedulers count one peer only after each side has received the other's METADATA
        // and called addPeer.
        waitFor("peers added") { a.scheduler.peerCount() == 1 && b.scheduler.peerCount() == 1 }

        // A loads segment 1 over HTTP and announces it; B's view of A then holds it complete.
        assertArrayEquals(TestOrigin.segment(1), a.scheduler.loadSegment(HlsSegment(0, 1, origin.url(1), null, configA))!!.data)
        // B's DcPeer stands for A as seen from B (local id B, remote id A), and its segmentTracker
        // holds B's view of what A has.
        val peerA = b.peer.get()
        waitFor("HAVE") { peerA.segmentTracker!!.hasState(1, 0, SegmentState.COMPLETE) }
        // With a buffer well above the HTTP reserve B tries its peers first.
        SyncTime.get().apply { startTime = System.currentTimeMillis(); endTime = 60000 }
        try {
            // The buffer window set just above is what makes B ask A first; this load still
            // returns segment 1's bytes.
            assertArrayEquals(TestOrigin.segment(1), b.scheduler.loadSegment(HlsSegment(0, 1, origin.url(1), null, configB))!!.data)
            // The origin still shows only A's request, so B's copy came from A.
            assertEquals(listOf("/seg1.ts"), origin.requests)

            // A is said to hold segment 0 but does not: it answers PIECE_NOT_FOUND and B turns to HTTP.
            b.scheduler.onPeerHave(peerA, 0, "0-0", 0, false, true)
            assertArrayEquals(TestOrigin.segment(0), b.scheduler.loadSegment(HlsSegment(0, 0, origin.url(0), null, configB))!!.data)
            // After the PIECE_NOT_FOUND answer, B's tracker for A no longer lists segment 0 at any
            // state.
            assertFalse(peerA.segmentTracker!!.hasState(0, 0))
            assertEquals(listOf("/seg1.ts", "/seg0.ts"), origin.requests)

            // A's disk holds two segments: storing two more evicts segment 1, and B hears LOST.
            for (sn in 2L..3L) a.scheduler.loadSegment(HlsSegment(0, sn, origin.url(sn), null, configA))
            waitFor("LOST") { !peerA.segmentTracker!!.hasState(1, 0) }
        } finally {
            // endTime goes back to 0 so the buffer window set above does not reach later tests;
            // both DcPeers are closed even when an assertion fails.
            SyncTime.get().endTime = 0
            a.peer.get().close()
            peerA.close()
        }
    }
}
