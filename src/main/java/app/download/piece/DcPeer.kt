/*
 * Manages one WebRTC data-channel connection to a remote peer and runs a JSON event protocol over
 * it, with pieces sent as binary chunks. Incoming JSON goes through onEvent, which dispatches on
 * the "event" field. A PIECE header sets currentPiece and pendingChunks, and onData gathers the
 * chunks that follow, then answers with PIECE_ACK. Uploads go through sendPiece, which announces
 * the piece with beginPiece, queues chunks in sendQueue, and lets drainSendQueue send them one at
 * a time. The downloading flag allows one outstanding request, and later requests wait in
 * requestQueue. A 30-second timeout set at construction reports failure unless onOpened, dispose
 * or close removes it first.
 */
package app.download.piece

import app.cache.TimestampedData
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import app.p2p.core.TaskExecutor
import app.logging.AppLogger
import app.cache.net.JsonHelper
import app.cache.net.getBoolean
import app.cache.net.getInt
import app.cache.net.getJsonArray
import app.cache.net.getJsonObject
import app.cache.net.getLong
import app.cache.net.getString
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import app.p2p.Peer
import hls.segment.SegmentState
import app.stream.BufferUtils
import app.stream.DataChannelPeer
import app.stream.DataChannelPieceMsg
import app.stream.SegmentTracker
import app.stream.UploadInterrupter
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.HashMap
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Both sides build the same connectionId, so the channel is keyed the same at each end. Instances
 * sort through compareTo by their measured weight.
 */
class DcPeer(
        peerId: String,
        val remotePeerId: String,
        val initiator: Boolean,
        val config: ProxyConfig,
        @Volatile var listener: DcPeerListener?,
        val offerer: Boolean,
        val channel: String,
        iceServers: MutableList<String>?,
        var reconnectId: String?
): PeerChannelListener, Comparable<Any> {

    /**
     * Called from onData for each chunk, with a buffer over that chunk, its index within the piece
     * and the current piece header.
     */
    var dataCallback: ((ByteBuffer, Int, DataChannelPieceMsg) -> Unit)? = null

    @JvmField
    var signalChannelName: String? = null
    @JvmField
    @Volatile
    var opened: Boolean = false
    @JvmField
    var webClient: Boolean = false
    var segmentTracker: SegmentTracker? = null
    @Volatile
    var transferListener: PieceTransferListener? = null
    /**
     * onData clears this after it sends the PIECE_ACK for a complete piece.
     */
    var ackPending: Boolean = false
    @Volatile
    var uploading: Boolean = false
    @Volatile
    var downloading: Boolean = false
    @Volatile
    var choked: Boolean = false
    @Volatile
    var pendingChunks: Int = 0
    @Volatile
    var cancelSegId: String? = null
    @Volatile
    var sending: Boolean = false
    /**
     * Bytes of the current upload taken from sendQueue. beginPiece resets it, and the cancel path
     * reports it as the uploaded size.
     */
    var bytesSent: Int = 0
    /**
     * Raised by maybeChoke and sent as "miss" in PIECE_ACK when positive.
     */
    var missCount: Int = 0
    /**
     * Set by startDownload. onData, the METADATA handler and maybeChoke measure time from it, and
     * a value of 0 means no timing is pending.
     */
    var requestTime: Long = 0
    /**
     * Set after sendPiece queues its chunks, and used once by recordAck to compute speed.
     */
    var pieceStartTime: Long = 0
    /**
     * Time of the last PIECE header, used by getDownloadRate. It is reset to 0 when the piece
     * completes.
     */
    var lastPieceTime: Long = 0
    /**
     * Download throughput estimate in bytes per millisecond, updated per piece in onData and
     * seeded by METADATA. compareTo orders peers by it.
     */
    var weight: Int = 0
    /**
     * Upload speed from recordAck, passed to onUploaded.
     */
    var speed: Int = 0
    /**
     * Set by a non-fatal sendClose, so a later onFailed reports a non-fatal failure.
     */
    var closedLocally: Boolean = false
    @Volatile
    var receivedBytes: Int = 0

    /**
     * The initiator puts its own id first and the responder puts the remote id first. With peers a
     * and b where a initiates, both ends get "a-b".
     */
    val connectionId = if (initiator)
        String.format("%s-%s", peerId, remotePeerId)
    else
        String.format("%s-%s", remotePeerId, peerId)
    var platform: String = "unknown"
    /**
     * Maps a playlist url to its seq and data from PLAYLIST events. It is filled only when
     * config.isSharePlaylist is true.
     */
    val playlists: MutableMap<String, TimestampedData> = HashMap()
    @Volatile
    var currentPiece: DataChannelPieceMsg = DataChannelPieceMsg(-1, "", 0, 0, 0, false)
    val sentHaveKeys: CopyOnWriteArraySet<String> = CopyOnWriteArraySet()
    val simpleChannel: DataChannelPeer

    /**
     * Posted for 30 s by init. onOpened, dispose and close remove it. If it fires, the peer is
     * reported failed with true.
     */
    private val timeoutTask = Runnable {
        Logger.w("dc %s connection timeout", connectionId)
        listener?.onPeerFailed(this, true)
    }
    /**
     * REQUEST messages made while a download was running. sendQueuedRequest takes them one at a
     * time.
     */
    val requestQueue = ConcurrentLinkedQueue<Map<String, Any>>()
    /**
     * Replaced with a new list on each PIECE header, and appended to in onData while holding this
     * object's monitor.
     */
    var receivedChunks: MutableList<ByteBuffer> = CopyOnWriteArrayList()
    /**
     * sendPiece divides the piece size by this to get the attachments count.
     */
    val chunkSize = 64000
    @Volatile
    var transfer: UploadInterrupter = UploadInterrupter(null, -1L, 0, false)
    /**
     * Outgoing chunks waiting for drainSendQueue. beginPiece and the cancel path clear it.
     */
    var sendQueue: Queue<ByteBuffer> = ConcurrentLinkedQueue()
    @JvmField
    val createdAt = System.currentTimeMillis()
    /**
     * Starts at 1. METADATA adds the remote's "peers", and STATS replaces it with a positive
     * "total_conns".
     */
    var peerCount: Int = 1
    @JvmField
    var lastActivity: Long = System.currentTimeMillis()
    /**
     * Refreshed on each STATS event.
     */
    @JvmField
    var lastStats: Long = lastActivity
    /**
     * notifyWaiters wakes any threads waiting on this monitor after each chunk arrives.
     */
    val lock = Object()

    init {
        // explicit configuration wins, otherwise build one from the given or default ICE servers
        val configuration = config.rtcConfig ?: run {
            val servers = ArrayList<PeerConnection.IceServer>()
            if (iceServers != null && iceServers.isNotEmpty()) {
                for (url in iceServers) {
                    servers.add(PeerConnection.IceServer.builder(url).createIceServer())
                }
            } else {
                for (url in BufferUtils.STUN_SERVERS) {
                    servers.add(PeerConnection.IceServer.builder(url).createIceServer())
                }
            }
            PeerConnection.RTCConfiguration(servers)
        }
        // Only an offerer uses config.channelOption, and a non-offerer always passes true. The
        // channel reports back to this object through PeerChannelListener.
        simpleChannel = DataChannelPeer(connectionId, initiator, this, if (offerer) config.channelOption else true, configuration)
        // Failure is reported if the channel has not opened within 30 s.
        BufferUtils.getMainHandler().postDelayed(timeoutTask, 30000L)
        if (AppLogger.isLoggable())
            Logger.d("create timer for $connectionId")
    }

    /**
     * notifyAll needs the monitor held, which is why it runs inside synchronized; without it Java
     * throws IllegalMonitorStateException.
     */
    private fun notifyWaiters() {
        synchronized(lock) {
            lock.notifyAll()
        }
    }

    /**
     * Runs on a TaskExecutor thread, scheduled by handleRequest, and passes the request to
     * transferListener.
     */
    private fun onRequest(
        segId: String?,
        sn: Long, level: Int,
        urgent: Boolean,
        reverse: Boolean
    ) {
        transferListener?.onDataChannelRequest(this, segId, sn, level, urgent, reverse)
    }

    /**
     * Returns false when no segmentTracker is attached.
     */
    fun canSendPiece(sn: Long, level: Int, state: SegmentState = SegmentState.ANY): Boolean {
        return segmentTracker?.hasState(sn, level, state)  ?: false
    }

    /**
     * Returns false when the channel is not connected or the send fails. Callers such as
     * startDownload and beginPiece pass this result on.
     */
    fun sendJson(map: Map<String, Any?>): Boolean {
        if (simpleChannel.connected) {
            if (AppLogger.isLoggable())
            Logger.d("dc bufferSize ${simpleChannel.dataChannel?.bufferedAmount()?:0} sendJSON ${map} to $remotePeerId")
            val result = simpleChannel.sendJsonMessage(map)
            if (!result) {
                Logger.w("datachannel send json error!")
            }
            return result
        } else {
            Logger.w("peerChannel ${connectionId} not connected")
            return false
        }
    }


    // 关闭通道
    fun sendClose(fatal: Boolean): Boolean {
        if (!fatal){
            closedLocally = true
        }

        val msg = mutableMapOf<String, Any?>()
        msg["event"] = "CLOSE"
        msg["fatal"] = fatal
        return sendJson(msg)
    }

    /**
     * Divides receivedBytes by the milliseconds since the PIECE header. For example, 64000 bytes
     * after 200 ms gives 320. It returns 0 between pieces, when lastPieceTime is 0, and within the
     * first millisecond.
     */
    fun getDownloadRate(): Int {
        if (lastPieceTime == 0L) {
            return 0
        } else {
            val duration = (System.currentTimeMillis() - lastPieceTime).toInt()
            return if (duration == 0) 0 else receivedBytes / duration
        }
    }

    /**
     * Clears both listeners before closing the channel, so no later callback reaches them, and
     * cancels the pending timeout.
     */
    fun dispose() {
        BufferUtils.getMainHandler().removeCallbacks(timeoutTask)
        listener = null
        transferListener = null
        opened = false
        val sc = simpleChannel
        if (AppLogger.isLoggable())
            Logger.d("dispose simplechannel ${sc.channelId}")
        sc.close()
    }

    /**
     * Synchronized on this, the same monitor the code uses when it sets downloading.
     */
    @Synchronized
    fun canRequest(): Boolean {
        return opened && !downloading && !choked
    }

    /**
     * Sends at most one queued chunk per call. The next call comes from the callback, either right
     * away or through bufferedAmountListener once the channel buffer drains. Before sending, it
     * checks whether the remote cancelled the segment being uploaded.
     */
    fun drainSendQueue() {
        //check canceled
        val interrupter = transfer
        // If the remote cancelled this segment, the transfer is aborted, the queue is emptied, and
        // the bytes sent so far are reported as uploaded, once, because canceled is then set. An
        // already cancelled transfer stops sending at once.
        val cancelled  = if(!interrupter.canceled) {
            val cancelSegId = this.cancelSegId
            if (cancelSegId != null && cancelSegId == interrupter.currentSegId) {
                Logger.w("cancel send data")
                sendAbort("${interrupter.currentSegId} transfer canceled")
                sendQueue.clear()
                transfer.canceled = true
                recordAck(bytesSent, 0)
                transferListener?.let {
                    synchronized(it) {
                        transferListener?.onUploaded(
                                this, interrupter.currentSegId, interrupter.sn, interrupter.level,
                                bytesSent, speed
                        )
                    }
                }
                true
            } else {
                false
            }
        } else {
            true
        }

        // sending is set before the poll, so a sendBuffer call made meanwhile only enqueues and
        // does not start a second drain.
        if (!cancelled && simpleChannel.connected && sendQueue.isNotEmpty()) {
            sending = true
            val poll = sendQueue.poll()
            // bytesSent counts a chunk as it is handed to the channel, before the send is
            // confirmed.
            bytesSent += poll.remaining()

            val sc = simpleChannel
            val callback: (Boolean) -> Unit = { success ->
                if (!success) {
                    sending = false
                    // The rest of this piece is dropped: without the lost chunk it cannot be joined.
                    transfer.canceled = true
                    Logger.e("datachannel send buffer error!")
                } else {
                    drainSendQueue()
                }
            }
            if (sc.connected && sc.dataChannel != null) {
                // The second argument marks the buffer as binary, so the remote's onData receives
                // it rather than onEvent.
                val buffer = DataChannel.Buffer(poll, true)
                if (!sc.dataChannel!!.send(buffer)) {
                    callback(false)
                    return
                }
                // while the channel buffer is full, continue once it has drained
                if (sc.isBufferFull()) {
                    sc.bufferedAmountListener = callback
                } else {
                    callback(true)
                }
            } else {
                callback(false)
            }
        } else {
            // Reached on cancel, disconnect or an empty queue. Clearing sending lets the next
            // sendBuffer start a new drain.
            sending = false
        }
    }

    /**
     * The download flag stays true when a queued request is started, so the next piece follows
     * without a gap.
     */
    fun sendQueuedRequest(): Boolean {
        if (requestQueue.isNotEmpty()) {
            val msg = requestQueue.poll()
            Logger.i("get msg from sendReqQueue $msg")
            startDownload(msg)
            return true
        }
        return false
    }

    override fun onData(data: ByteBuffer) {
        // Chunks that arrive outside a PIECE transfer are discarded without touching
        // pendingChunks.
        if (!downloading) {
            Logger.e("peer is not downloading, data ignored")
            return
        }
        // Decrementing first makes pendingChunks the number still missing after this chunk.
        pendingChunks--
        // index of this chunk, counting down for reverse pieces
        val chunkIndex = if (currentPiece.reverse) pendingChunks+1 else (currentPiece.attachments - pendingChunks)
        val allArrived =  pendingChunks == 0

        // Holds the same monitor as the PIECE handler, so a new header cannot swap the list while
        // a chunk is being added.
        synchronized(this){
            receivedChunks.add(data)
            receivedBytes += data.remaining()
        }
        // Waiters are woken on an executor thread, not on the channel callback thread.
        TaskExecutor.getInstance().execute(Runnable {
            notifyWaiters()
        })

        dataCallback?.let {
            // ByteBuffer.wrap uses the same backing array as data and starts at index 0 of it.
            val dataCopy = ByteBuffer.wrap(data.array())
            it(dataCopy, chunkIndex, currentPiece)
        }

        if (allArrived) {
            // kbps is bytes per millisecond, blended as 60% old and 40% new. For example, a weight
            // of 200 and a new value of 100 give 160. The first measurement is taken as it is.
            if (requestTime > 0) {
                val duration = (System.currentTimeMillis() - requestTime).toInt()
                if (duration > 0) {
                    val kbps = (currentPiece.dataSize / duration)
                    weight = if (weight > 0)
                        (weight * 0.6 + kbps * 0.4).toInt()
                    else
                        kbps
                }
            }

            // The ack echoes the header's sn, seg_id, level and size, so the uploader can match it
            // and compute speed through recordAck.
            val ack = mutableMapOf<String, Any?>()
            ack["event"] = "PIECE_ACK"
            ack["sn"] = currentPiece.sn
            ack["seg_id"] = currentPiece.segId
            ack["level"] = currentPiece.level
            ack["size"] = currentPiece.dataSize
            if (missCount > 0) {
                ack["miss"] = missCount
            }
            sendJson(ack)
            // These resets make getDownloadRate return 0 and stop timing until the next request or
            // header.
            requestTime = 0
            lastPieceTime = 0
            receivedBytes = 0
            ackPending = false

            // Starts the next queued request, or else ends the download so sendRequest sends
            // directly again.
            if (!sendQueuedRequest()){
                synchronized(this) {
                    downloading = false
                }
            }
        }
    }

    /**
     * Dispatches on the "event" string. Unknown events are only logged.
     */
    override fun onEvent(msg: JsonObject) {
        val event = msg.getString("event")
        when (event) {
            "PIECE_CANCEL" -> {
                // Records the cancelled segment for the upload path, and tells transferListener
                // only when seg_id is present.
                cancelSegId = msg.getString("seg_id")
                Logger.i("DC_PIECE_CANCEL segId $cancelSegId from $remotePeerId")
                if (cancelSegId != null) {
                    transferListener?.let {
                        synchronized(it) {
                            transferListener?.onDataChannelCancel(
                                    this, cancelSegId!!, msg.getLong("sn"), msg.getInt("level")
                            )
                        }
                    }
                }
            }
            "PLAYLIST" -> {
                // The non-null assertions throw if a shared playlist message lacks url or data.
                if (config.isSharePlaylist) {
                    val url = msg.getString("url")!!
                    val data = msg.getString("data")!!
                    val seq = msg.getLong("seq")
                    playlists[url] = TimestampedData(seq, data)
                }
            }
            "STATS" -> {
                lastStats = System.currentTimeMillis()
                val peers = msg.getInt("total_conns")
                val level = msg.getInt("level")
                // peerCount changes only for a positive count that differs from the current one.
                if (peers > 0 && peerCount != peers) {
                    peerCount = peers
                    Logger.i("$remotePeerId now has ${peerCount} peers")
                }
            }
            "METADATA" -> {
                // On the initiating side, the first weight is 100000 divided by the elapsed
                // milliseconds. A 200 ms reply gives 500.
                if (initiator) {
                    val duration = (System.currentTimeMillis() - requestTime).toInt()
                    if (duration > 0) {
                        weight = 100000 / duration
                        Logger.i("handle Metadata from ${remotePeerId} initial weight $weight")
                    }
                    requestTime = 0
                }

                // A missing or different channel closes the peer, which also drops the listener,
                // and returns before onMetadata.
                val channel = msg.getString("channel")
                if (channel == null) {
                    Logger.e("peer channel ${channel} is null")
                    close()
                    return
                } else if (channel != this.channel) {
                    Logger.e("peer channel ${channel} not matched!")
                    close()
                    return
                }

                // Any other platform value leaves the previous platform unchanged.
                when (msg.getString("platform")) {
                    "ANDROID" -> {
                        platform = "ANDROID"
                    }
                    "WEB" -> {
                        platform = "WEB"
                    }
                    "IOS" -> {
                        platform = "IOS"
                    }
                }
                // webClient is true only for a mobile WEB peer.
                webClient = (msg.getBoolean("mobile") == true) && platform == "WEB"
                val ver = msg.getString("version")
                val peers = msg.getInt("peers")
                if (peers > 0) {
                    peerCount += peers
                    Logger.i("$remotePeerId now has ${peerCount} peers")
                }
                Logger.i("$remotePeerId platform $platform version $ver")

                // Without a listener, the field map is neither parsed nor delivered.
                val peerListener = listener ?: return
                val field = msg.getJsonObject("field")
                // Builds an Int to Long-array map from the "field" object. For example,
                // {"3":[1,2]} gives 3 to [1,2]. Keys that are not integers and values that are not
                // arrays are skipped, and elements that fail asLong stay 0.
                peerListener.onMetadata(this, field.keySet().mapNotNull { s ->
                    val key = s.toIntOrNull()
                    val element = field.get(s)
                    if (key == null || element == null || !element.isJsonArray) {
                        Logger.e("peer metadata field $s ignored")
                        return@mapNotNull null
                    }
                    val arr = element.asJsonArray
                    key to Array<Long>(arr.size()) { 0L }.also {
                        arr.forEachIndexed { index, jsonElement ->
                            try {
                                it[index] = jsonElement.asLong
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }.toMap())
            }
            "GET_PEERS" -> {
                if (AppLogger.isLoggable())
                Logger.d("Receive DC_GET_PEERS")
                listener?.onGetPeers(this)
            }
            "PEERS" -> {
                if (AppLogger.isLoggable())
                Logger.d("Receive DC_PEERS")
                val peersJson = msg.getJsonArray("peers")
                // The peer list is passed on only when it is not empty.
                val peers = JsonHelper.fromJsonArray(peersJson, Peer::class.java)
                if (peers.isNotEmpty()) {
                    listener?.onPeers(this, peers)
                }
            }
            "REQUEST" -> {
                handleRequest(msg)
            }
            "PIECE_ACK" -> {
                // After a cancel, the cancel path has already called recordAck and onUploaded, so
                // the ack is dropped to avoid reporting twice.
                if (transfer.canceled)
                    return

                val size = msg.getInt("size")
                val miss = msg.getInt("miss")
                recordAck(size, miss)

                val segId = msg.getString("seg_id")!!
                val sn = msg.getLong("sn")
                val level = msg.getInt("level")
                if (AppLogger.isLoggable())
                Logger.d("Receive DC_PIECE_ACK SN ${sn} segId ${segId} from ${remotePeerId}")
                transferListener?.let {
                    synchronized(it) {
                        transferListener?.onUploaded(
                                this, segId, sn, level,
                                size, speed
                        )
                    }
                }
            }
            "HAVE", "HAVE_REVERSE" -> {
                val sn = msg.getLong("sn")
                val segId = msg.getString("seg_id")
                val level = msg.getInt("level")
                val complete = msg.getBoolean("complete")
                val isReverse = event == "HAVE_REVERSE"
                transferListener?.let {
                    synchronized(it) {
                        transferListener?.onPeerHave(
                                this,
                                sn,
                                segId,
                                level,
                                isReverse,
                                complete
                        )
                    }
                }
            }
            "LOST" -> {
                val sn = msg.getLong("sn")
                val segId = msg.getString("seg_id")
                val level = msg.getInt("level")
                transferListener?.let {
                    synchronized(it) {
                        transferListener?.onSegmentLost(
                                this, sn, segId,  level
                        )
                    }
                }
            }
            "CHOKE" -> {
                Logger.i("choke peer ${remotePeerId}")
                choked = true
            }
            "UNCHOKE" -> {
                Logger.i("unchoke peer ${remotePeerId}")
                choked = false
            }
            "PIECE_NOT_FOUND" -> {
                if (AppLogger.isLoggable())
                Logger.d("Receive DC_PIECE_NOT_FOUND")
                // The request slot is freed, or the next queued request is started, before the
                // listener hears the piece is missing.
                if (!sendQueuedRequest()) {
                    synchronized(this) {
                        downloading = false
                    }
                }
                val segId = msg.getString("seg_id")
                val sn = msg.getLong("sn")
                val level = msg.getInt("level")
                transferListener?.let {
                    synchronized(it) {
                        transferListener?.onPieceNotFound(
                                this, segId, sn, level
                        )
                    }
                }
            }
            "PIECE" -> {
                // The header comes before the binary chunks. Setting downloading here lets onData
                // accept them, and attachments also becomes pendingChunks.
                downloading = true
                lastPieceTime = System.currentTimeMillis()
                lastActivity = lastPieceTime
                val segId = msg.getString("seg_id")!!
                val sn = msg.getLong("sn")
                val level = msg.getInt("level")
                val size = msg.getInt("size")
                val reverse = msg.getBoolean("reverse")
                this@DcPeer.currentPiece =
                        DataChannelPieceMsg(
                                sn,
                                segId, level, size, msg.getInt("attachments").also { this.pendingChunks = it }, reverse
                        )
                // Starts a new chunk list for this piece under the monitor onData uses.
                synchronized(this@DcPeer) {
                    receivedChunks = CopyOnWriteArrayList()
                    receivedBytes = 0
                }
                transferListener?.let {
                    synchronized(it) {
                        transferListener?.onPieceLoaded(
                                this, currentPiece
                        )
                    }
                }
            }
            "PIECE_ABORT" -> {
                // Acts only during a download. After downloading is cleared, chunks that still
                // arrive are dropped by onData.
                if (downloading) {
                    downloading = false
                    val reason = msg.getString("reason")
                    transferListener?.onDownloadAborted(this, currentPiece.sn, currentPiece.segId, currentPiece.level, reason)
                }
            }
            "CLOSE" -> {
                if (AppLogger.isLoggable())
                    Logger.d("Receive DC_CLOSE")
                // Reported only while the channel is still connected.
                if (simpleChannel.connected)
                    listener?.onPeerClosed(this, msg.getBoolean("fatal"))
            }
            "PEER_SIGNAL" -> {
                val action = msg.getString("action")
                val to_peer_id = msg.getString("to_peer_id")
                val from_peer_id = msg.getString("from_peer_id")
                val data = msg.getJsonObject("data")
                val reason = msg.getString("reason")
                val fatal = msg.getBoolean("fatal")
                // Signals that lack action or either peer id are dropped.
                if (to_peer_id == null || from_peer_id == null || action == null) return
                listener?.onSignal(this, action, to_peer_id, from_peer_id, data, reason, fatal)
            }
            else -> {
                Logger.w("unknown dc event")
                if (AppLogger.isLoggable())
                    Logger.d(msg)
            }
        }
    }



    /**
     * Cancels the connection timeout. The listener hears about the open only on the first call.
     */
    override fun onOpened(channelId: String) {
        if (AppLogger.isLoggable())
        Logger.d("peerchannel opened $channelId")
        BufferUtils.getMainHandler().removeCallbacks(timeoutTask)
        if (!opened) {
            listener?.onPeerOpened(this)
            opened = true
        }

    }

    /**
     * Ends any download state and tells transferListener the peer's transfers are aborted.
     */
    override fun onDisconnected(channelId: String) {
        if (AppLogger.isLoggable())
            Logger.d("peerchannel disconnected $channelId")
        opened = false
        if (downloading) {
            downloading = false
        }
        transferListener?.let {
            synchronized(it) {
                transferListener?.onPeerAborted(this)
            }
        }
    }

    override fun compareTo(other: Any): Int {
        val another = other as DcPeer
        // Peers with weight 0 sort ahead of measured ones, and the rest sort by descending weight.
        // Comparing weight 300 with 100 gives 100 - 300 = -200, so 300 comes first. Two peers of
        // weight 0 are equal. A non-DcPeer argument throws ClassCastException.
        return if (this.weight == 0 && another.weight == 0)
            0
        else if (another.weight == 0)
            1
        else if (this.weight == 0)
            -1
        else
            another.weight  - this.weight
    }

    /**
     * A channel close is always reported to the listener as non-fatal.
     */
    override fun onClosed(channelId: String) {
        if (AppLogger.isLoggable())
            Logger.d("peerchannel closed $channelId")
        listener?.onPeerClosed(this, false)

    }

    /**
     * Reported as fatal unless this side sent a non-fatal CLOSE first.
     */
    override fun onFailed(channelId: String) {
        if (AppLogger.isLoggable())
        Logger.d("peerchannel failed $channelId")
        listener?.onPeerFailed(this, !closedLocally)
    }

    override fun onJson(json: JsonObject) {
        listener?.onJsonMessage(this, json)
    }

    /** Local SDP and candidates go out through the listener. */
    override fun onSignal(data: JsonObject) {
        listener?.onSignal(this, data)
    }

    /** A remote offer, answer or candidate for this peer's connection. */
    fun receiveSignal(data: JsonObject) = simpleChannel.receiveSignal(data)

    /**
     * Queues every buffer through sendBuffer and returns the list size, whatever each sendBuffer
     * call returned.
     */
    fun writeBuffers(bufArray: List<ByteBuffer>): Int {
        val size = bufArray.size
        if (size > 0) {
            var i = 0
            do {
                sendBuffer(bufArray[i])
                ++i
            } while (i < size)
        }
        return size
    }

    /**
     * Both branches close the channel and differ only in logging. As in dispose, listeners are
     * cleared first and the timeout is removed.
     */
    fun close() {
        BufferUtils.getMainHandler().removeCallbacks(timeoutTask)
        listener = null
        transferListener = null
        val sc = simpleChannel
        if (sc.connected) {
            Logger.i("close simplechannel ${sc.channelId}")
            sc.close()
        } else {
            if (AppLogger.isLoggable())
            Logger.d("dispose simplechannel ${sc.channelId}")
            sc.close()
        }

        opened = false
    }

    /**
     * Called for a remote PIECE_ACK and from the cancel path in drainSendQueue.
     */
    fun recordAck(size: Int, miss: Int) {
        if (pieceStartTime != 0L) {
            // Speed is size over twice the time from queueing the piece to the ack. 128000 bytes
            // with 500 ms elapsed gives 128000 / 1000 = 128. pieceStartTime is reset, so only the
            // first ack after a piece sets speed.
            val duration = (System.currentTimeMillis() - pieceStartTime).toInt() * 2
            if (duration != 0) {
                speed = size / duration
            }
            pieceStartTime = 0
        }

        if (miss > 0) {
            Logger.w("peer $remotePeerId miss ${miss}")
        }
    }

    fun ackSegment(sn: Long, level: Int) {
        segmentTracker?.clear(sn, level)
    }

    /**
     * Allows one upload at a time. uploading stays true until finishUpload, which sendPiece,
     * sendAbort and sendPieceNotFound call. The request is handled on an executor thread.
     */
    fun handleRequest(msg: JsonObject) {
        lastActivity = System.currentTimeMillis()
        if (uploading) {
            Logger.e("$remotePeerId is uploading when receive request")
            return
        }
        this.uploading = true

        val urgent = msg.getBoolean("urgent")

        val segId = msg.getString("seg_id")
        val sn = msg.getLong("sn")
        val level = msg.getInt("level")
        val reverse = msg.getBoolean("reverse")

        TaskExecutor.getInstance().execute(Runnable {
            onRequest(segId, sn, level, urgent, reverse)
        })
    }

    /**
     * A non-forced miss within 1500 ms of the request is ignored. The peer is choked only when the
     * count reaches exactly 5, so at 1000 ms nothing is counted, while at 2000 ms the fifth miss
     * chokes it.
     */
    fun maybeChoke(force: Boolean) {
        val duration = System.currentTimeMillis() - requestTime
        if (!force && duration < 1500) {
            Logger.i("duration $duration no need choke")
            return
        }
        missCount++
        if (missCount == 5) {
            Logger.w("Choke peer ${remotePeerId}")
            choked = true
        }
    }

    fun sendPiece(
        data: ByteArray,
        segId: String,
        sn: Long,
        level: Int,
        reverse: Boolean
    ) {
        val dataSize = data.size
        // Ceiling division by chunkSize. 130000 bytes gives 3 attachments and 128000 gives 2. The
        // receiver sets pendingChunks to this count and sends PIECE_ACK when it reaches 0, so it
        // must equal the number of buffers sent.
        val attachments = if (dataSize % chunkSize == 0) dataSize/chunkSize else dataSize/chunkSize + 1
        // When beginPiece returns false, because of a cancel or a failed header send, no chunk is
        // queued.
        if (beginPiece(DataChannelPieceMsg(sn, segId, level, dataSize, attachments, reverse))){
            var chunks = BufferUtils.splitIntoChunks(data)
            // Reverse pieces send their last chunk first, which matches the countdown index used
            // by the receiver's onData.
            if (reverse)
                chunks = chunks.reversed()
            for (chunk in chunks) {
                sendBuffer(chunk)
            }
            // Clears uploading as soon as the chunks are queued, before they are delivered. Timing
            // for recordAck starts after queuing.
            finishUpload();
            pieceStartTime = System.currentTimeMillis()
        }

    }

    /**
     * Sends PIECE_ABORT only when an upload is in progress or chunks are still queued. The queue
     * itself is not cleared here.
     */
    fun sendAbort(reason: String): Boolean {
        if (uploading || sendQueue.isNotEmpty()) {
            finishUpload()
            val msg = mutableMapOf<String, Any?>()
            msg["event"] = "PIECE_ABORT"
            msg["reason"] = reason

            return sendJson(msg)
        }

        return false
    }

    /**
     * Ends the upload state before telling the remote that the piece is missing.
     */
    fun sendPieceNotFound(segId: String?, sn: Long, level: Int): Boolean {
        finishUpload()
        if (AppLogger.isLoggable())
        Logger.d("sendPieceNotFound $sn to $remotePeerId")
        val msg = mutableMapOf<String, Any?>()
        msg["event"] = "PIECE_NOT_FOUND"
        msg["sn"] = sn
        msg["level"] = level
        if (segId != null)
            msg["seg_id"] = segId

        return sendJson(msg)
    }

    /**
     * While a download is running, the request waits in requestQueue and true is returned.
     * Otherwise it is sent at once through startDownload.
     */
    fun sendRequest(
            segId: String?,
            sn: Long,
            level: Int,
            urgent: Boolean,
            reverse: Boolean
    ): Boolean {
        val message = mutableMapOf<String, Any>()
        message["event"] = "REQUEST"
        message["sn"] = sn
        if (segId != null) {
            message["seg_id"] = segId
        }
        message["level"] = level
        message["urgent"] = urgent
        message["reverse"] = reverse
        if (downloading) {
            Logger.i("$remotePeerId add req $segId in queue")
            requestQueue.offer(message)
            return true
        } else
            return startDownload(message)
    }

    override fun toString(): String {
        return "peerId ${remotePeerId} weight $weight platform $platform"
    }

    /**
     * Relays signaling data for another peer over this channel, as a PEER_SIGNAL with action
     * "signal".
     */
    fun sendPeerSignal(
            toPeerId: String,
            fromPeerId: String,
            data: JsonObject?
    ): Boolean {
        val message = mutableMapOf<String, Any?>()
        message["event"] = "PEER_SIGNAL"
        message["action"] = "signal"
        message["to_peer_id"] = toPeerId
        message["from_peer_id"] = fromPeerId
        if (data != null) {
            message["data"] = data
        }
        return sendJson(message)
    }

    /**
     * Sends a PEER_SIGNAL with action "reject". The remote's onEvent passes reason and fatal to
     * its listener.
     */
    fun sendReject(
            toPeerId: String,
            fromPeerId: String,
            reason: String?,
            fatal: Boolean
    ): Boolean {
        val message = mutableMapOf<String, Any?>()
        message["event"] = "PEER_SIGNAL"
        message["action"] = "reject"
        message["to_peer_id"] = toPeerId
        message["from_peer_id"] = fromPeerId
        message["fatal"] = fatal
        if (reason != null) {
            message["reason"] = reason
        }
        return sendJson(message)
    }

    /**
     * Only enqueues while connected. A drain starts only when none is running.
     */
    fun sendBuffer(data: ByteBuffer): Boolean {
        if (simpleChannel.connected) {
            sendQueue.offer(data)
            if (!sending) {
                drainSendQueue()
            }
            return true
        } else {
            Logger.w("peerChannel ${connectionId} not connected")
            return false
        }
    }

    /**
     * Marks the download as started under the monitor and starts the timing that onData and
     * maybeChoke use.
     */
    fun startDownload(msg: Map<String, Any?>): Boolean {
        synchronized(this) {
            downloading = true
        }
        requestTime = System.currentTimeMillis()
        return sendJson(msg)
    }

    /**
     * A segment the remote cancelled is aborted before any header is sent. Otherwise a new
     * UploadInterrupter with canceled false replaces the old one, and leftover chunks from an
     * earlier piece are discarded.
     */
    fun beginPiece(pieceMsg: DataChannelPieceMsg): Boolean {
        val cancelSegId = this.cancelSegId
        if (cancelSegId != null && cancelSegId == pieceMsg.segId) {
            Logger.w("cancel send piece msg")
            sendAbort("$cancelSegId piece canceled")
            transfer.canceled = true
            return false
        } else {
            transfer = UploadInterrupter(pieceMsg.segId, pieceMsg.sn, pieceMsg.level, false)
            sendQueue.clear()
            bytesSent = 0

            val data = mutableMapOf<String, Any?>()
            data["event"] = "PIECE"
            data["attachments"] = pieceMsg.attachments
            data["seg_id"] = pieceMsg.segId
            data["sn"] = pieceMsg.sn
            data["level"] = pieceMsg.level
            data["size"] = pieceMsg.dataSize
            data["reverse"] = pieceMsg.reverse

            return sendJson(data)
        }
    }

    /**
     * Clears the flag that makes handleRequest drop new requests.
     */
    fun finishUpload() {
        Logger.i("${remotePeerId} upload complete")
        this.uploading = false;
    }
}
