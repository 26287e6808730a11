/*
 * Tests DcPeer end to end with two instances in one process. Each instance's signalling goes to a
 * Side listener, which hands it to the other peer, so the pair connects without a server. Each
 * Side turns every callback into a short string on a blocking queue. The tests assert on those
 * strings in arrival order, so the order of the protocol messages is checked as well. Setup waits
 * for both "opened" events before it installs the transfer listeners, and teardown closes both
 * peers so every test starts with a new pair.
 */
package app.download.piece

import app.p2p.Peer
import app.stream.DataChannelPieceMsg
import app.stream.PeerConnectionManager
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Two DcPeers joined over the org.webrtc stand-in; each side records what its peer reports. */
@RunWith(RobolectricTestRunner::class)
class DcPeerTest {
    /**
     * Side implements both listener interfaces, so one object records the connection events and
     * the piece events for its DcPeer. Callbacks that no test checks are left empty, so they never
     * put an unexpected string ahead of the one an assertion waits for.
     */
    private class Side : DcPeerListener, PieceTransferListener {
        /**
         * DcPeer callbacks fill this queue from their own threads while the test thread takes from
         * it. LinkedBlockingQueue lets next() block without any other locking.
         */
        val events = LinkedBlockingQueue<String>()
        private var other: DcPeer? = null
        private val pending = ArrayList<JsonObject>()

        /**
         * Returns null after five seconds, so a missing event fails the following assertEquals
         * instead of hanging the run.
         */
        fun next(): String? = events.poll(5, TimeUnit.SECONDS)

        /** Local signals are held until the other side exists, then relayed in order. */
        @Synchronized
        fun connectTo(peer: DcPeer) {
            other = peer
            pending.forEach { peer.receiveSignal(it) }
            pending.clear()
        }

        /**
         * Synchronized with connectTo, so a signal that arrives while the pending list is being
         * flushed can't be lost or overtake the signals buffered before it.
         */
        @Synchronized
        override fun onSignal(peer: DcPeer, data: JsonObject) {
            // While other is still null, the Elvis branch keeps the signal in pending. After
            // connectTo has run, each signal goes straight to the other peer.
            other?.receiveSignal(data) ?: pending.add(data)
        }

        override fun onPeerOpened(peer: DcPeer) { events.add("opened") }
        override fun onPeerFailed(peer: DcPeer, fatal: Boolean) { events.add("failed $fatal") }
        override fun onPeerClosed(peer: DcPeer, fatal: Boolean) { events.add("closed $fatal") }
        override fun onMetadata(peer: DcPeer, field: Map<Int, Array<Long>>) {
            // Each entry prints as key=list, so a key 0 holding 5 and 6 becomes "metadata [0=[5,
            // 6]]", the string the metadata test expects.
            events.add("metadata " + field.map { "${it.key}=${it.value.toList()}" })
        }
        override fun onGetPeers(peer: DcPeer) { events.add("get_peers") }
        override fun onPeers(peer: DcPeer, peers: List<Peer>) { events.add("peers ${peers.map { it.id }}") }
        override fun onSignal(peer: DcPeer, action: String, toPeerId: String, fromPeerId: String, data: JsonObject, reason: String?, fatal: Boolean) {
            events.add("peer_signal $action $toPeerId $fromPeerId $data $reason $fatal")
        }
        override fun onJsonMessage(peer: DcPeer, json: JsonObject) {}

        override fun onDataChannelRequest(peer: DcPeer, segId: String?, sn: Long, level: Int, urgent: Boolean, isReverse: Boolean) {
            events.add("request $segId")
        }
        override fun onUploaded(peer: DcPeer, segId: String, sn: Long, level: Int, uploadedBytes: Int, speed: Int) {
            events.add("uploaded $segId $uploadedBytes")
        }
        override fun onDataChannelCancel(peer: DcPeer, segId: String, sn: Long, level: Int) { events.add("cancel $segId") }
        override fun onPieceLoaded(peer: DcPeer, msg: DataChannelPieceMsg) { events.add("piece ${msg.segId} ${msg.attachments}") }
        override fun onDownloadAborted(peer: DcPeer, sn: Long, segId: String, level: Int, reason: String?) { events.add("aborted $reason") }
        override fun onPeerHave(peer: DcPeer, sn: Long, segId: String?, level: Int, reverse: Boolean, complete: Boolean) {}
        override fun onSegmentLost(peer: DcPeer, sn: Long, segId: String?, level: Int) {}
        override fun onPieceNotFound(peer: DcPeer, segId: String?, sn: Long, level: Int) { events.add("not_found $segId") }
        override fun onPeerAborted(peer: DcPeer) {}
        override fun onDataChannelError(peer: DcPeer, segId: String?, sn: Long, level: Int) {}
    }

    private val sideA = Side()
    private val sideB = Side()
    private lateinit var a: DcPeer
    private lateinit var b: DcPeer

    @Before
    fun connect() {
        // The PeerConnectionManager is created with the Robolectric application before either
        // DcPeer is constructed.
        PeerConnectionManager.getOrCreate(RuntimeEnvironment.getApplication())
        val config = ProxyConfig.Builder().build()
        // The two peers name each other as the remote id and share channel "ch". They differ only
        // in the booleans in the third and sixth positions.
        a = DcPeer("a", "b", true, config, sideA, true, "ch", null, null)
        b = DcPeer("b", "a", false, config, sideB, false, "ch", null, null)
        // b's Side is linked to a first, then a's Side to b. Any signal produced before its target
        // is linked waits in pending until connectTo flushes it.
        sideB.connectTo(a)
        sideA.connectTo(b)
        // Both peers must report "opened" before the transfer listeners are set, so piece events
        // never mix with connection setup on the queues.
        assertEquals("opened", sideA.next())
        assertEquals("opened", sideB.next())
        a.transferListener = sideA
        b.transferListener = sideB
    }

    @After
    fun close() {
        // Both peers are closed after every test. The next test then builds a fresh pair and
        // nothing carries over.
        a.close()
        b.close()
    }

    @Test
    fun requestsQueueWhileDownloadingAndPiecesAreAckedWhenAllChunksArrive() {
        // Requests segment s1 with sn 1 and level 0. b reports it as a data channel request and a
        // is then marked as downloading.
        assertTrue(a.sendRequest("s1", 1, 0, true, false))
        assertEquals("request s1", sideB.next())
        assertTrue(a.downloading)
        // a second request waits until the first piece is acked
        assertTrue(a.sendRequest("s2", 2, 0, false, false))
        // The second request is kept in requestQueue and not sent, so b has nothing to report
        // until s1 finishes.
        assertEquals(1, a.requestQueue.size)

        val chunks = ArrayList<Int>()
        // Records the index of each chunk as a receives it.
        a.dataCallback = { _, index, _ -> chunks.add(index) }
        // The 130000 bytes reach a as three chunks numbered 1 to 3, which is why the piece event
        // shows 3 attachments.
        b.sendPiece(ByteArray(130000) { it.toByte() }, "s1", 1, 0, false)
        // The events come in this order: a reports the piece, then b reports the upload, then the
        // queued s2 request reaches b. So finishing s1 is what releases the queue.
        assertEquals("piece s1 3", sideA.next())
        assertEquals("uploaded s1 130000", sideB.next())
        assertEquals("request s2", sideB.next())
        assertEquals(listOf(1, 2, 3), chunks)
        // The remaining bytes of all received chunks add up to exactly 130000, so no chunk is
        // dropped or counted twice.
        assertEquals(130000, a.receivedChunks.sumOf { it.remaining() })
        assertTrue("the queued request is now downloading", a.downloading)

        // A not-found reply ends the s2 download. With the queue now empty, a is no longer
        // downloading.
        b.sendPieceNotFound("s2", 2, 0)
        assertEquals("not_found s2", sideA.next())
        assertFalse(a.downloading)
    }

    @Test
    fun cancelCloseAndMetadataChannelCheck() {
        // a cancelled segment is refused with PIECE_ABORT, which ends the download
        a.sendRequest("s3", 3, 0, true, false)
        assertEquals("request s3", sideB.next())
        // A raw PIECE_CANCEL carrying seg_id, sn and level makes b report a cancel for s3.
        a.sendJson(mapOf("event" to "PIECE_CANCEL", "seg_id" to "s3", "sn" to 3, "level" to 0))
        assertEquals("cancel s3", sideB.next())
        // b sends the piece anyway. a turns it into an abort with the reason "s3 piece canceled"
        // and stops downloading.
        b.sendPiece(ByteArray(10), "s3", 3, 0, false)
        assertEquals("aborted s3 piece canceled", sideA.next())
        assertFalse(a.downloading)

        // sendClose returns true, and b reports the close with fatal set to false.
        assertTrue(a.sendClose(false))
        assertEquals("closed false", sideB.next())

        // The field map holds a list under "0" and a plain number under "x". Only the list reaches
        // onMetadata, keyed by the integer 0.
        a.sendJson(mapOf("event" to "METADATA", "channel" to "ch", "field" to mapOf("0" to listOf(5, 6), "x" to 1),
            "platform" to "WEB", "mobile" to true, "peers" to 2))
        assertEquals("metadata [0=[5, 6]]", sideB.next())
        // Platform "WEB" in the message sets webClient on b.
        assertTrue(b.webClient)
        // A message that carries peers 2 leaves b with a peerCount of 3.
        assertEquals(3, b.peerCount)
        // METADATA for another channel closes the peer without reporting it
        a.sendJson(mapOf("event" to "METADATA", "channel" to "other", "field" to mapOf("0" to listOf(7))))
        // GET_PEERS would normally add "get_peers". The empty one-second poll shows that b stopped
        // reporting after the METADATA for the other channel.
        a.sendJson(mapOf("event" to "GET_PEERS"))
        assertNull(sideB.events.poll(1, TimeUnit.SECONDS))
        assertNull(b.listener)
    }

    @Test
    fun peerSignalsArePassedOnAndTheFifthMissChokes() {
        val offer = JsonObject().apply { addProperty("type", "offer") }
        // The signal goes to "c" from "a" and arrives with action "signal", a null reason and
        // fatal set to false.
        a.sendPeerSignal("c", "a", offer)
        assertEquals("peer_signal signal c a {\"type\":\"offer\"} null false", sideB.next())
        // A reject carries its reason and fatal flag, with an empty data object.
        a.sendReject("c", "a", "gone", true)
        assertEquals("peer_signal reject c a {} gone true", sideB.next())
        // a PEER_SIGNAL without its target is dropped
        a.sendJson(mapOf("event" to "PEER_SIGNAL", "action" to "signal", "from_peer_id" to "a"))
        // The PEERS event is the next thing b reports, which shows that the PEER_SIGNAL without a
        // target produced nothing.
        a.sendJson(mapOf("event" to "PEERS", "peers" to listOf(mapOf("id" to "c"))))
        assertEquals("peers [c]", sideB.next())

        // requestTime is set to now, so the following call falls just after a request.
        b.requestTime = System.currentTimeMillis()
        b.maybeChoke(false)
        assertEquals("a miss right after the request is not counted", 0, b.missCount)
        // Four counted misses still leave b unchoked.
        repeat(4) { b.maybeChoke(true) }
        assertFalse(b.choked)
        // The fifth counted miss chokes b, after which canRequest returns false.
        b.maybeChoke(true)
        assertTrue(b.choked)
        assertFalse(b.canRequest())
    }

    @Test
    fun peersSortUnmeasuredFirstThenByDescendingWeight() {
        // Neither peer has a weight yet, so each compares equal to the other in both directions.
        assertEquals(0, a.compareTo(b))
        assertEquals(0, b.compareTo(a))
        // b is weighted 300 but still sorts after a, which has no weight yet.
        b.weight = 300
        assertEquals(listOf(a, b), listOf(b, a).sorted())
        // With both weighted, the higher weight of 300 sorts ahead of 100.
        a.weight = 100
        assertEquals(listOf(b, a), listOf(a, b).sorted())
    }
}
