/*
 * Wraps one WebRTC peer connection and its single data channel, observing SDP, connection and
 * channel events. The constructor builds the connection from the shared factory. The offering side
 * also creates the channel and an offer. The answering side gets the channel in onDataChannel and
 * the offer through receiveSignal. Local SDP and candidates go out through listener.onSignal: at
 * once in trickle mode, otherwise once, after gathering completes or after a 7-second timeout
 * armed by the first candidate. Messages reach the listener only while connected, binary ones as
 * bytes and text ones parsed as JSON.
 */
package app.stream

import android.os.Handler
import android.os.Looper
import app.cache.net.LineReader
import app.cache.net.getInt
import app.cache.net.getJsonObject
import app.cache.net.getString
import app.cache.net.parseJsonObject
import app.cache.net.stackTraceToString
import app.cache.net.toJsonObject
import app.cache.net.toJsonString
import app.download.piece.PeerChannelListener
import app.logging.AppLogger
import app.p2p.core.EngineException
import app.p2p.core.EventDispatcher
import app.p2p.core.TaskExecutor
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.util.ArrayDeque

class DataChannelPeer : SdpObserver, PeerConnection.Observer, DataChannel.Observer {
    val channelId: String
    var listener: PeerChannelListener?
    @Volatile var peerConnection: PeerConnection? = null
    @Volatile var dataChannel: DataChannel? = null
    /**
     * Set true by ICE CONNECTED or channel OPEN, and false by ICE DISCONNECTED, FAILED or close;
     * it gates onMessage, onIceCandidate and the onClosed report.
     */
    @Volatile var connected: Boolean = false
    /**
     * Makes sendLocalDescription send the full SDP at most once, whichever of gathering COMPLETE
     * or the timeout comes first.
     */
    @Volatile var sdpSent: Boolean = false
    /**
     * One-shot callback that onBufferedAmountChange clears and then invokes with true once the
     * buffer is no longer full.
     */
    var bufferedAmountListener: ((Boolean) -> Unit)? = null
    /**
     * Stays set after the timeout fires, so startIceTimeout arms at most one timeout per peer
     * until close clears it.
     */
    var iceTimeout: Runnable? = null
    /**
     * Empty constraints shared by createOffer and createAnswer.
     */
    val constraints = MediaConstraints()
    /**
     * When false, the local SDP is held back and sent once, instead of signalling the description
     * and each candidate as they appear.
     */
    val trickleIce: Boolean

    companion object {
        /**
         * Main-looper handler used only to post and cancel the ICE timeout, so the timeout runs on
         * the main thread.
         */
        val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Unregisters and disposes the channel before the connection, each inside a lock on that
         * object, then nulls the field so later methods see the peer as released.
         */
        fun releaseResources(peer: DataChannelPeer) {
            if (peer.dataChannel != null) {
                synchronized(peer.dataChannel!!) {
                    peer.dataChannel?.unregisterObserver()
                    peer.dataChannel?.dispose()
                    peer.dataChannel = null
                }
            }

            if (peer.peerConnection != null) {
                synchronized(peer.peerConnection!!) {
                    peer.peerConnection?.dispose()
                    peer.peerConnection = null
                }
            }
        }

        /**
         * Runs on the main thread 7000 ms after arming; sendLocalDescription ignores it if the SDP
         * was already sent or trickle mode is on.
         */
        fun onIceTimeout(peer: DataChannelPeer) {
            peer.sendLocalDescription()
        }
    }

    constructor(
        channelId: String,
        createOffer: Boolean,
        listener: PeerChannelListener?,
        trickleIce: Boolean,
        rtcConfig: PeerConnection.RTCConfiguration
    ) {
        this.channelId = channelId
        this.listener = listener
        this.trickleIce = trickleIce
        // PeerConnectionManager.getOrCreate must have run first, because instance is lateinit. If
        // the factory returns null, no offer is made and receiveSignal ignores input.
        this.peerConnection =
            PeerConnectionManager.instance.factory.createPeerConnection(rtcConfig, this)
        if (createOffer && peerConnection != null) {
            createOffer()
        }
    }

    /**
     * Rebuilds the SDP line by line, dropping each line that starts with the trickle ice-options
     * attribute and ending every kept line with a newline; empty input yields an empty string.
     */
    fun stripTrickleOption(sdp: String): String {
        val reader =
            BufferedReader(InputStreamReader(ByteArrayInputStream(sdp.toByteArray())))
        val lineReader = LineReader(ArrayDeque(), reader)
        val sb = StringBuilder()

        while (lineReader.hasNextLine()) {
            val line = lineReader.nextLine()

            if (line.startsWith("a=ice-options:trickle")) {
                if (AppLogger.isLoggable()) {
                    Logger.d("skip trickle option in sdp")
                }
                continue   // 跳过这一行
            }

            // 保留其余行
            sb.append(line)
            sb.append("\n")
        }

        return sb.toString()
    }

    fun createOffer() {
        if (AppLogger.isLoggable()) {
            Logger.d(channelId + " create offer")
        }

        // 创建 DataChannel
        val init = DataChannel.Init()
        // With negotiated false, WebRTC announces the channel in-band, so the remote side receives
        // it through onDataChannel instead of creating it itself.
        init.negotiated = false
        init.ordered = true
        init.maxRetransmits = 30
        dataChannel = peerConnection!!.createDataChannel(channelId, init)
        // Registering here routes onMessage and onStateChange for the offerer's channel to this
        // peer.
        dataChannel!!.registerObserver(this)

        // 创建 Offer
        peerConnection!!.createOffer(this, constraints)
    }

    /**
     * Sends the map as a UTF-8 JSON text frame, which the remote onMessage parses and hands to
     * onEvent. Returns false if there is no channel or the send fails.
     */
    fun sendJsonMessage(message: Map<String, Any?>): Boolean {
        val jsonString = message.toJsonString()!!
        val buffer = DataChannel.Buffer(ByteBuffer.wrap(jsonString.toByteArray()), false)
        if (dataChannel == null) {
            Logger.e("sendJsonMessage err: dataChannel is null")
            return false
        }

        val success = dataChannel!!.send(buffer)

        if (!success) {
            Logger.e("sendJsonMessage err")
        }

        return success
    }

    /**
     * The listener is cleared first so callbacks arriving later no longer reach it, and connected
     * = false makes onMessage drop data. Disposal then runs on TaskExecutor instead of the calling
     * thread.
     */
    fun close() {
        this.listener = null
        connected = false
        iceTimeout?.let { mainHandler.removeCallbacks(it) }
        iceTimeout = null

        TaskExecutor.getInstance().execute {
            releaseResources(this)
        }
    }

    /**
     * Acts only in non-trickle mode and only once. It sends the current local description, which
     * at gathering COMPLETE or at the timeout carries the candidates gathered so far.
     */
    fun sendLocalDescription() {
        if (peerConnection == null) {
            return
        }

        if (listener == null) {
            return
        }

        if (sdpSent) {
            return
        }

        if (!this.trickleIce) {
            sdpSent = true
            val ld = peerConnection!!.localDescription
            val msg: Map<String?, Any?> = mapOf<String?, Any?>(
                "type" to ld.type.canonicalForm(),
                "sdp" to ld.description
            )
            listener?.onSignal(msg.toJsonObject())
        }
    }

    /**
     * Feeds a remote offer, answer or candidate (the formats onSignal emits) into the connection.
     * An offer is answered; the answer goes out through onCreateSuccess.
     */
    fun receiveSignal(data: JsonObject) {
        // After close there is no connection, so late signals are dropped.
        val pc = peerConnection ?: return
        val type = data.getString("type")
        if (type == "candidate") {
            val c = data.getJsonObject("candidate")
            // Reads the nested candidate object in the same shape that onIceCandidate emits.
            pc.addIceCandidate(IceCandidate(c.getString("sdpMid"), c.getInt("sdpMLineIndex"), c.getString("candidate")))
        } else if (type == "offer" || type == "answer") {
            // The remote description is set before an answer is requested. Signals of other types
            // are ignored.
            pc.setRemoteDescription(this, SessionDescription(SessionDescription.Type.fromCanonicalForm(type), data.getString("sdp")))
            if (type == "offer") pc.createAnswer(this, constraints)
        }
    }

    fun isBufferFull(): Boolean {
        // Full means more than 65536 bytes queued; with no channel the amount counts as 0, so it
        // is never full. For example, 70000 is full and 65536 is not.
        return (dataChannel?.bufferedAmount() ?: 0L) > 65536L
    }

    /**
     * Called from onIceCandidate in non-trickle mode, so the SDP still goes out if gathering has
     * not completed within 7 seconds.
     */
    fun startIceTimeout() {
        if (iceTimeout != null) {
            return
        }

        iceTimeout = Runnable {
            onIceTimeout(
                this
            )
        }

        if (AppLogger.isLoggable()) {
            Logger.d("startIceCompleteTimeout for $channelId")
        }

        mainHandler.postDelayed(iceTimeout!!, 7000L)
    }

    /**
     * Example: the amount falls from 70000 to 60000, so the callback is cleared and then called
     * with true; clearing it first lets the callback register itself again.
     */
    override fun onBufferedAmountChange(previousAmount: Long) {
        if (bufferedAmountListener != null && !isBufferFull()) {
            val callback = bufferedAmountListener
            bufferedAmountListener = null

            callback?.invoke(true)
        }
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
        Logger.d("onConnectionChange : ${newState?.name}")
    }

    override fun onCreateFailure(reason: String) {
        Logger.e("create sdp failed $reason")
        // SDP creation errors are reported through EventDispatcher, not through the listener.
        EventDispatcher.getInstance().dispatchP2pError(EngineException(reason))
    }

    override fun onCreateSuccess(desc: SessionDescription) {
        try {
            var description = desc
            // The trickle attribute is removed before setLocalDescription, so the description that
            // sendLocalDescription later reads lacks it too.
            if (!this.trickleIce) {
                // 去掉trickle选项
                val originalSdp = desc.description
                val modifiedSdp = stripTrickleOption(originalSdp)
                description = SessionDescription(desc.type, modifiedSdp)
            }

            peerConnection!!.setLocalDescription(this, description)

            if (listener == null) {
                return
            }

            // 非trickle模式下不提前发送desc信令
            if (!this.trickleIce) {
                return;
            }
            // In trickle mode the offer or answer is signalled right away, and candidates follow
            // one by one from onIceCandidate.
            val msg: Map<String?, Any?> = mapOf<String?, Any?>(
                "type" to desc.type.canonicalForm(),
                "sdp" to description.description
            )
            listener?.onSignal(msg.toJsonObject())
        } catch (e: Exception) {
            Logger.e(e.stackTraceToString())
            EventDispatcher.getInstance().dispatchP2pError(EngineException(e))
        }
    }

    override fun onDataChannel(dc: DataChannel) {
        // On the answering side, the channel announced in-band by the offerer arrives here and
        // gets this peer as observer.
        this.dataChannel = dc
        dataChannel?.registerObserver(this)
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        // Candidates found after the connection is up are not signalled.
        if (connected) {
            if (AppLogger.isLoggable()) {
                Logger.d("$channelId already connected")
            }

            return
        }

        if (this.trickleIce) {
            if (listener == null) {
                return
            }

            val msg =
                mapOf(
                    "candidate" to mapOf(
                        "sdpMLineIndex" to candidate.sdpMLineIndex,
                        "sdpMid" to candidate.sdpMid,
                        "candidate" to candidate.sdp
                    ),
                    "type" to "candidate"
                )

            listener?.onSignal(msg.toJsonObject())
        } else {
            startIceTimeout()
        }
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
            this.connected = false
            this.listener?.onDisconnected(channelId)
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
            this.connected = false
            this.listener?.onFailed(channelId)
        } else if (state == PeerConnection.IceConnectionState.CONNECTED) {
            this.connected = true
        } else if (state == PeerConnection.IceConnectionState.CLOSED) {
            // onClosed is reported only while still marked connected, so not after DISCONNECTED,
            // FAILED or close.
            if (this.connected) {
                this.listener?.onClosed(channelId)
            }
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
    }

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
        // In non-trickle mode this is the normal moment the complete SDP goes out.
        if (state == PeerConnection.IceGatheringState.COMPLETE) {
            if (AppLogger.isLoggable()) {
                Logger.d("$channelId iceGatheringState.COMPLETE")
            }
            sendLocalDescription()
        }
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
    }

    override fun onSignalingChange(state: PeerConnection.SignalingState) {
    }

    override fun onRenegotiationNeeded() {
    }

    override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
    }

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {
    }

    override fun onMessage(buffer: DataChannel.Buffer) {
        // Data received before OPEN or ICE CONNECTED, or after close, is dropped.
        if (!this.connected) {
            return
        }
        val data = buffer.data
        // Copies the remaining bytes out, so the listener gets its own array-backed buffer.
        val bytes = ByteArray(data.remaining())
        data.get(bytes)
        if (buffer.binary) {
            listener?.onData(ByteBuffer.wrap(bytes))
        } else {
            val msg = String(bytes, Charsets.UTF_8)
            listener?.onEvent(msg.parseJsonObject())
        }
    }

    override fun onSetFailure(reason: String) {
        Logger.e("set sdp failed $reason")
        EventDispatcher.getInstance().dispatchP2pError(EngineException(reason))
    }

    override fun onSetSuccess() {
    }

    override fun onStateChange() {
        if (dataChannel != null) {
            val state = dataChannel!!.state()
            when (state) {
                // Opening the channel marks the peer connected, and this is where the listener
                // learns it can send.
                DataChannel.State.OPEN -> {
                    connected = true
                    listener?.onOpened(channelId)
                }

                DataChannel.State.CLOSED -> Logger.i("DataChannel 关闭 $channelId")
                else -> {}
            }
        }
    }
}
