/*
 * Runs several ChannelClient instances in one process against a local server that supplies the
 * tracker URL. Each client joins a channel through requestChannel, and the test waits until the
 * clients find each other and open peers carrying METADATA. Work from other threads is posted to
 * the main looper, so waitFor has to drain that looper while polling. The tests cover discovery
 * through the tracker, reaching a peer only by relaying through another peer, and dropping a peer
 * the server rejects. tearDown stops every client's timer, peers and signal client before it stops
 * the server.
 */
package app.p2p

import android.os.Looper
import app.cache.net.parseJsonObject
import app.download.piece.ProxyConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ChannelClientTest {
    private val server = StandInServer(0, reportInterval = 60)
    private val clients = ArrayList<ChannelClient>()

    @Before
    fun setUp() {
        server.start()
        // The application context must be set before the first ChannelClient is built.
        ChannelClient.appContext = RuntimeEnvironment.getApplication()
    }

    @After
    fun tearDown() {
        for (c in clients) {
            // The timer is cancelled first, so no scheduled work runs against peers and a server
            // that are being shut down.
            c.timer?.cancel()
            c.peers.values.forEach { it.close() }
            c.signalClient?.destroy()
        }
        server.stop()
    }

    private fun join(channel: String): ChannelClient {
        // Every client is pointed at the local server's tracker.
        val config = ProxyConfig.Builder().build().also { it.trackerUrl = server.trackerUrl }
        return ChannelClient("token", channel, config, null, "hls", "unknown", false, true).also {
            clients.add(it)
            it.requestChannel()
        }
    }

    /** Waits on the test (main) thread, running what other threads posted to the main looper. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Gives up after 20 seconds. Each pass drains the main looper and then sleeps 20 ms.
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** x lists y as a peer whose METADATA arrived (its segment tracker is set from the fields). */
    private fun hasMetadata(x: ChannelClient, y: ChannelClient) = y.peerId?.let { x.peers[it] }?.segmentTracker != null

    @Test
    fun twoClientsFindEachOtherAndOpenPeersWithMetadata() {
        val a = join("channel-1")
        waitFor("a's signal open") { a.channelActive }
        val b = join("channel-1")
        // b joins only after a's signalling is active, then both sides must have the other's
        // METADATA.
        waitFor("both peers opened with metadata") { hasMetadata(a, b) && hasMetadata(b, a) }
        val onA = a.peers[b.peerId]!!
        val onB = b.peers[a.peerId]!!
        // b learnt of a from the tracker and offered; a answered
        assertTrue(onB.initiator)
        assertFalse(onA.initiator)
        assertTrue(onA.opened && onB.opened)
        assertEquals("channel-1", onA.channel)
        // Each media session lists exactly the one peer that is open on its side.
        assertEquals(listOf(onA), a.mediaSession!!.getPeers())
        assertEquals(listOf(onB), b.mediaSession!!.getPeers())
        assertTrue(a.stunServers.isNotEmpty())

        // leaving takes b out of the tracker's list (its timer stopped first, as stopP2p does before the server sees it)
        b.timer?.cancel()
        b.reportStats(true)
        waitFor("b gone from the tracker") {
            // Asks the tracker for channel-1's peers in a's name. An empty list means b has gone,
            // since a's own entry is not listed back to it.
            val reply = java.net.URL(server.trackerUrl + "/peers").openConnection() as java.net.HttpURLConnection
            reply.requestMethod = "POST"
            reply.doOutput = true
            reply.outputStream.use { it.write("{\"channel\":\"channel-1\",\"id\":\"${a.peerId}\"}".toByteArray()) }
            reply.inputStream.use { String(it.readBytes()) }.parseJsonObject().getAsJsonArray("peers").size() == 0
        }
    }

    @Test
    fun peersNamedByAPeerAreReachedThroughIt() {
        val a = join("channel-3")
        waitFor("a's signal open") { a.channelActive }
        val b = join("channel-3")
        waitFor("a and b opened") { hasMetadata(a, b) }
        // a leaves the signalling server: c can reach it only through b (GET_PEERS, PEERS, PEER_SIGNAL)
        a.signalClient!!.destroy()
        val c = join("channel-3")
        waitFor("c opened to b") { hasMetadata(c, b) }
        waitFor("c and a opened through b") {
            // Asks for peers from peers again on every pass while c still has no entry for a.
            if (c.peers[a.peerId!!] == null) c.mediaSession!!.requestPeersFromPeers()
            hasMetadata(c, a) && hasMetadata(a, c)
        }
        // On both sides the relayed peer records b, the peer it was reached through, as
        // reconnectId.
        assertEquals(b.peerId, c.peers[a.peerId]!!.reconnectId)
        assertEquals(b.peerId, a.peers[c.peerId]!!.reconnectId)
    }

    @Test
    fun serverRejectDropsAnOfflinePeer() {
        val a = join("channel-2")
        waitFor("a's signal open") { a.channelActive }
        // Calls onChannelPeers directly with a list holding an unknown id "ghost" and a's own id.
        a.onChannelPeers("{\"peers\":[{\"id\":\"ghost\"},{\"id\":\"${a.peerId}\"}]}".parseJsonObject())
        assertNotNull(a.peers["ghost"])
        // Only ghost is added, because a's own id is skipped.
        assertEquals("own id is skipped", 1, a.peers.size)
        // the offer to "ghost" comes back as {"action":"reject","reason":"offline"}
        waitFor("ghost dropped") { a.peers.isEmpty() }
    }
}
