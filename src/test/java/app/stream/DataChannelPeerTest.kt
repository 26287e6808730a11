/*
 * Connects two DataChannelPeers and checks what passes between them. Each Side records the type of
 * every signal it sends, and queues every JSON event and binary message it receives in arrival
 * order. connect() builds the answerer before the offerer and returns only after both report
 * onOpened. One test sends a JSON message, a 200000-byte blob in four chunks and a reply, then
 * checks their order and content. The other test closes one side and checks that the other sees
 * the link drop and fail, while the closing side hears nothing.
 */
package app.stream

import app.download.piece.PeerChannelListener
import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Two DataChannelPeers in one JVM, each side's signals fed into the other's receiveSignal, over
 * the loopback org.webrtc stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DataChannelPeerTest {
    /** One side's listener: relays its signals to the other side and records what arrives. */
    class Side : PeerChannelListener {
        val peer = CompletableFuture<DataChannelPeer>()
        lateinit var remote: Side
        val opened = CountDownLatch(1)
        val disconnected = CountDownLatch(1)
        val failed = CountDownLatch(1)
        /**
         * Binary data arrives as ByteArray and events as JsonObject in a single queue, so a test
         * can check the order across both kinds.
         */
        val received = LinkedBlockingQueue<Any>()
        /**
         * Only the type field of each outgoing signal is kept, for example offer and then
         * candidate.
         */
        val signals = LinkedBlockingQueue<String>()

        override fun onSignal(data: JsonObject) {
            signals.add(data.get("type").asString)
            // Waits up to 5 seconds for the other side's peer, since a signal can be sent while
            // that peer is still being created.
            remote.peer.get(5, TimeUnit.SECONDS).receiveSignal(data)
        }

        override fun onOpened(channelId: String) = opened.countDown()
        override fun onDisconnected(channelId: String) = disconnected.countDown()
        override fun onFailed(channelId: String) = failed.countDown()
        override fun onClosed(channelId: String) {}
        override fun onData(data: ByteBuffer) {
            // Copies the remaining bytes into a new array when they arrive, so the queue holds
            // plain arrays that the test can compare and join.
            received.add(ByteArray(data.remaining()).also { data.get(it) })
        }

        override fun onEvent(msg: JsonObject) {
            received.add(msg)
        }

        override fun onJson(json: JsonObject) {}

        /**
         * Waits up to 10 seconds and throws rather than returning null, so a message that never
         * arrives fails the test.
         */
        fun next(): Any = received.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("nothing arrived")
    }

    private val config = PeerConnection.RTCConfiguration(
        listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
    )

    @Before
    fun setUp() {
        PeerConnectionManager.getOrCreate(RuntimeEnvironment.getApplication())
    }

    /** The answerer is built first so the offer always has somewhere to go. */
    private fun connect(trickleOfferer: Boolean): Pair<Side, Side> {
        val offerer = Side()
        val answerer = Side()
        offerer.remote = answerer
        answerer.remote = offerer
        // The answerer always trickles; only the offerer's mode changes between the two tests.
        answerer.peer.complete(DataChannelPeer("a-b", false, answerer, true, config))
        offerer.peer.complete(DataChannelPeer("a-b", true, offerer, trickleOfferer, config))
        // Both sides must report onOpened within 10 seconds before a test may send anything.
        assertTrue("offerer open", offerer.opened.await(10, TimeUnit.SECONDS))
        assertTrue("answerer open", answerer.opened.await(10, TimeUnit.SECONDS))
        return offerer to answerer
    }

    @Test
    fun textAndChunkedBinaryArriveInOrder() {
        val (a, b) = connect(trickleOfferer = true)
        val pa = a.peer.get()
        val pb = b.peer.get()
        assertTrue(pa.connected && pb.connected)
        // trickle: the offer, then the candidate, each signalled on its own
        assertEquals(listOf("offer", "candidate"), a.signals.toList())

        assertTrue(pa.sendJsonMessage(mapOf("event" to "PING", "sn" to 7)))
        // The seed 42 gives the same blob on every run; 200000 bytes in 64000-byte chunks makes
        // three full chunks and an 8000-byte tail, four in all.
        val blob = Random(42).nextBytes(200000)
        val chunks = BufferUtils.splitIntoChunks(blob)
        assertEquals(4, chunks.size)
        for (chunk in chunks) {
            // wait for the channel to drain below its 64 KiB mark, as DcPeer does
            if (pa.isBufferFull()) {
                val drained = CountDownLatch(1)
                // The listener is installed before isBufferFull is checked again, so a drain that
                // happens between the two checks is not missed; if the buffer has already drained,
                // the test does not wait.
                pa.bufferedAmountListener = { drained.countDown() }
                if (pa.isBufferFull()) {
                    assertTrue("buffer drained", drained.await(10, TimeUnit.SECONDS))
                }
            }
            // The true flag sends the chunk as binary, so it reaches onData rather than onEvent.
            assertTrue(pa.dataChannel!!.send(DataChannel.Buffer(chunk, true)))
        }
        assertTrue(pb.sendJsonMessage(mapOf("event" to "PONG")))

        // B receives PING before any binary chunk, so a JSON message sent first also arrives
        // first.
        val ping = b.next() as JsonObject
        assertEquals("PING", ping.get("event").asString)
        assertEquals(7, ping.get("sn").asInt)
        val joined = ByteArrayOutputStream()
        val sizes = (1..4).map { (b.next() as ByteArray).also { joined.write(it) }.size }
        assertEquals(listOf(64000, 64000, 64000, 8000), sizes)
        assertArrayEquals(blob, joined.toByteArray())
        assertEquals("PONG", (a.next() as JsonObject).get("event").asString)
        // After the PING and the four chunks, nothing else reached B.
        assertTrue(b.received.isEmpty())

        pa.close()
        pb.close()
    }

    @Test
    fun closingOneSideIsSeenByTheOther() {
        // non-trickle: the offer waits for gathering and carries its candidate
        val (a, b) = connect(trickleOfferer = false)
        assertEquals(listOf("offer"), a.signals.toList())
        val pb = b.peer.get()

        a.peer.get().close()
        assertTrue("answerer saw the drop", b.disconnected.await(10, TimeUnit.SECONDS))
        // a dropped link does not come back: the peer is reported failed, so DcPeer removes it
        assertTrue("answerer reported failure", b.failed.await(10, TimeUnit.SECONDS))
        // Once the failure is reported, B is no longer connected, its channel is CLOSED, and
        // sendJsonMessage returns false.
        assertFalse(pb.connected)
        assertEquals(DataChannel.State.CLOSED, pb.dataChannel!!.state())
        assertFalse(pb.sendJsonMessage(mapOf("event" to "PING")))
        // the closing side cleared its listener and hears nothing
        assertEquals(listOf(1L, 1L), listOf(a.disconnected.count, a.failed.count))
        pb.close()
    }
}
