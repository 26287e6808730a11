/*
 * Manages this viewer's membership in one tracker channel and its set of DcPeer connections.
 * requestChannel posts to /channel, and the answer gives the peer id, STUN servers, a first peer
 * list and signalling URLs. onChannel then creates the MediaSession, queues or connects the peers,
 * opens a FallbackSignal and starts a timer that reports stats and asks for more peers. Remote
 * signals reach handleSignal directly or relayed by an open peer through onSignal, and local
 * signals leave by the same two routes. peers, keyed by remote id, is touched from timer, OkHttp
 * and peer callback threads, so it is concurrent, and the methods that check and then add peers
 * are synchronized.
 */
package app.p2p

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.cache.net.ApiClient
import app.cache.net.JsonHelper
import app.cache.net.getJsonArray
import app.cache.net.getLong
import app.cache.net.getString
import app.cache.net.parseJsonObject
import app.cache.net.stackTraceToString
import app.cache.net.toJsonString
import app.download.piece.DcPeer
import app.download.piece.DcPeerListener
import app.download.piece.MediaSession
import app.download.piece.P2pListener
import app.download.piece.ProxyConfig
import app.stream.PeerConnectionManager
import app.stream.SegmentTracker
import app.stream.SessionFactory
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import signal.FallbackSignal
import signaling.ReportTask
import websocket.ChannelManager
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Joins a channel on the tracker, opens the signalling channels and connects to the other viewers
 * of the channel, as initiator for the peers the tracker or other peers name and as answerer for
 * the offers that arrive.
 */
class ChannelClient(
    private val token: String,
    private val channelId: String,
    private val config: ProxyConfig,
    @Volatile var listener: P2pListener?,
    private val mediaFormat: String,
    private val natType: String,
    private val multiBitrate: Boolean,
    private val isLive: Boolean
) : DcPeerListener {
    /**
     * Set once the tracker answers /channel; reportStats skips until then, and connect,
     * handleSignal and onSignal need it through !!.
     */
    @Volatile
    var peerId: String? = null
    /**
     * Filled from the channel answer and handed to each DcPeer as it is created.
     */
    val stunServers: MutableList<String> = CopyOnWriteArrayList()
    /**
     * While false, peers named by the tracker wait in pendingPeers; the class only reads this flag
     * and never sets it.
     */
    @Volatile
    var channelActive: Boolean = false
    /**
     * Keyed by remote peer id, and holding both the peers this side offered to and the ones
     * answering their offers.
     */
    val peers: MutableMap<String, DcPeer> = ConcurrentHashMap()
    /**
     * A daemon timer, created only when the answer has a positive report_interval.
     */
    var timer: Timer? = null
    var signalClient: ReportTask? = null
    var player: ChannelManager? = null
    @Volatile
    var mediaSession: MediaSession? = null
    /**
     * Rebuffers since the last report; reportStats sends and zeroes the count in one getAndSet, so
     * increments made after that go into the next report.
     */
    val rebufferCount = AtomicInteger(0)
    /** Peers named before the signal opened; connected once it does. */
    private val pendingPeers: MutableList<Peer> = CopyOnWriteArrayList()

    /**
     * Every tracker call is an asynchronous JSON POST to trackerUrl plus path through the
     * ApiClient for this token and package, with the http.agent property, or an empty string, as
     * user agent; the callback runs on OkHttp's thread.
     */
    private fun post(path: String, body: Map<String, Any?>, callback: Callback) {
        val ua = System.getProperty("http.agent") ?: ""
        val client = ApiClient.getInstance(token, appContext!!.packageName, ua, null).client
        val request = Request.Builder()
            .url(config.trackerUrl + path)
            .post(body.toJsonString()!!.toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).enqueue(callback)
    }

    /**
     * Starts the join; nothing else here happens until the answer arrives and onChannel runs.
     */
    fun requestChannel() {
        val body = mapOf(
            "channel" to channelId, "nat" to natType, "media" to mediaFormat,
            "live" to isLive, "multi_bitrate" to multiBitrate
        )
        post("/channel", body, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A non-200 answer is only logged, so peerId stays null and later reports are
                    // skipped.
                    if (it.code != 200) {
                        Logger.e("channel request failed, status %d", it.code)
                        return
                    }
                    // Parse errors and errors from onChannel are caught and logged here rather
                    // than thrown on OkHttp's callback thread.
                    try {
                        onChannel(it.body!!.string().parseJsonObject())
                    } catch (e: Exception) {
                        Logger.e(e.stackTraceToString())
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Logger.e("channel request fail %s", e.message)
            }
        })
    }

    private fun onChannel(json: JsonObject) {
        // An answer without an id ends the join before any state is set.
        val id = json.getString("id") ?: return
        peerId = id
        json.getJsonArray("stun").forEach { stunServers.add(it.asString) }
        PeerConnectionManager.getOrCreate(appContext!!)
        // The scheduler exists before the signal can mark the channel active.
        mediaSession = SessionFactory.createSession(mediaFormat, config, listener, isLive)
        // The first peers go through the same filter as later lists: they are connected when
        // channelActive is already set and queued otherwise.
        onChannelPeers(json)

        // Both signal URLs get this peer's id as an id parameter; either one may be absent, in
        // which case FallbackSignal receives null for it.
        val main = json.getString("signal")?.let { "$it?id=$id" }
        val backup = json.getString("signal_backup")?.let { "$it?id=$id" }
        signalClient = FallbackSignal(main, backup).also {
            it.setListener(PeerSignalListener(this))
            it.reconnect()
        }

        // report_interval is in seconds, and a missing value reads as 0, which turns reporting
        // off; 30 gives a 30,000 ms period with the first run after 30 s.
        val interval = json.getLong("report_interval") * 1000
        if (interval > 0) {
            timer = Timer("tracker-report", true).also {
                it.schedule(object : TimerTask() {
                    override fun run() {
                        try {
                            reportStats(false)
                            // With fewer than five peers held, the tracker is asked for more, and
                            // PeersCallback handles the answer.
                            if (peers.size < 5) {
                                post("/peers", mapOf("channel" to channelId, "id" to peerId), PeersCallback(this@ChannelClient))
                            }
                        } catch (e: Exception) {
                            Logger.e(e.stackTraceToString())
                        }
                    }
                }, interval, interval)
            }
        }
    }

    /** Sends the counters since the last report; a report before the channel was joined is skipped. */
    fun reportStats(leave: Boolean) {
        val id = peerId ?: return
        // The session is read once, so the reduce calls act on the same session whose counters
        // were sent.
        val manager = mediaSession
        val p2p = manager?.getDownloadKb() ?: 0
        val share = manager?.getUploadKb() ?: 0
        // conns counts every peer held, whether opened or still connecting.
        val body = mapOf(
            "channel" to channelId, "id" to id, "leave" to leave, "conns" to peers.size,
            "p2p" to p2p, "share" to share, "rebuffers" to rebufferCount.getAndSet(0)
        )
        post("/stats", body, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Only what was reported is taken off the counters.
                    if (it.code == 200) {
                        manager?.reduceDownloadKb(p2p)
                        manager?.reduceUploadKb(share)
                    }
                }
            }

            // A failed post leaves the counters alone, so those kilobytes are included again in
            // the next report.
            override fun onFailure(call: Call, e: IOException) {
                Logger.e("stats request fail %s", e.message)
            }
        })
    }

    /**
     * Synchronized with the other peer-adding methods, so checking an id and adding it is one
     * step; this peer's own id, ids already held or queued, and entries without an id are skipped.
     */
    @Synchronized
    fun onChannelPeers(json: JsonObject) {
        // A missing peers field gives an empty array through getJsonArray.
        val list = JsonHelper.fromJsonArray(json.getJsonArray("peers"), Peer::class.java)
        for (p in list) {
            val id = p.id ?: continue
            if (id == peerId || peers.containsKey(id) || pendingPeers.any { it.id == id }) continue
            if (channelActive) connect(p) else pendingPeers.add(p)
        }
    }

    @Synchronized
    fun connectPendingPeers() {
        // The queue is emptied before connecting, and a peer that became connected in the
        // meantime, for instance through an offer in handleSignal, is skipped.
        val list = ArrayList(pendingPeers)
        pendingPeers.clear()
        for (p in list) {
            if (!peers.containsKey(p.id)) connect(p)
        }
    }

    /**
     * Creates the side that starts the connection and records it under the remote id;
     * p.intermediator is set when another peer named p through onPeers.
     */
    private fun connect(p: Peer) {
        val id = p.id!!
        Logger.i("connect to peer %s", id)
        peers[id] = DcPeer(peerId!!, id, true, config, this, true, channelId, stunServers, p.intermediator)
    }

    /** A remote signal; an offer from an unknown peer creates the answering side. */
    @Synchronized
    fun handleSignal(from: String, data: JsonObject, intermediator: DcPeer?, channelName: String?) {
        var peer = peers[from]
        val offer = data.getString("type") == "offer"
        if (peer != null && peer.initiator && offer) {
            // Both sides offered: the side with the smaller id keeps its own offer.
            if (peerId!! < from) return
            // Ids are compared as strings. With ids "a" and "b", "a" returns above and ignores b's
            // offer, while "b" reaches this point, closes its own offering peer and answers a's
            // offer below.
            peers.remove(from)
            peer.close()
            peer = null
        }
        if (peer == null) {
            if (!offer) {
                // An answer or candidate for a peer we don't hold: the sender drops its half-open peer.
                if (intermediator == null) signalClient?.sendReject(from, "peer not found", false, channelName)
                return
            }
            // The answering side. When the offer came through a peer, that peer's remote id is
            // passed on, and channelName is kept so that onSignal sends replies on the same signal
            // channel.
            peer = DcPeer(peerId!!, from, false, config, this, false, channelId, stunServers, intermediator?.remotePeerId)
            peer.signalChannelName = channelName
            peers[from] = peer
        }
        peer.receiveSignal(data)
    }

    /**
     * The peer is removed first, so a later signal from the same id starts fresh; nothing happens
     * when no peer with that id is held.
     */
    fun onSignalRejected(from: String, reason: String?, fatal: Boolean) {
        Logger.w("signal to %s rejected, reason %s fatal %s", from, reason, fatal)
        peers.remove(from)?.let {
            mediaSession?.dropPeer(it)
            it.close()
        }
    }

    private fun removePeer(peer: DcPeer) {
        // The two-argument remove acts only while the map still maps the id to this instance, so a
        // replacement that handleSignal created for the same id is left alone; close runs in
        // either case.
        if (peers.remove(peer.remotePeerId, peer)) {
            mediaSession?.dropPeer(peer)
        }
        peer.close()
    }

    override fun onPeerOpened(peer: DcPeer) {
        // Metadata is sent as soon as a channel opens, whichever side started the connection.
        mediaSession?.sendMetaData(peer)
    }

    override fun onPeerFailed(peer: DcPeer, fatal: Boolean) {
        Logger.w("peer %s failed, fatal %s", peer.remotePeerId, fatal)
        removePeer(peer)
    }

    override fun onPeerClosed(peer: DcPeer, fatal: Boolean) {
        Logger.i("peer %s closed, fatal %s", peer.remotePeerId, fatal)
        removePeer(peer)
    }

    override fun onMetadata(peer: DcPeer, field: Map<Int, Array<Long>>) {
        // The peer gets a tracker built from the remote's metadata before the session sees it.
        peer.segmentTracker = SegmentTracker(isLive, field)
        mediaSession?.addPeer(peer, field)
    }

    override fun onGetPeers(peer: DcPeer) {
        // Answers a PEERS request with the other open peers only; the asker is excluded by
        // identity, and peers still connecting are not shared.
        val list = peers.values.filter { it !== peer && it.opened }.map { mapOf("id" to it.remotePeerId) }
        peer.sendJson(mapOf("event" to "PEERS", "peers" to list))
    }

    @Synchronized
    override fun onPeers(peer: DcPeer, peers: List<Peer>) {
        for (p in peers) {
            val id = p.id ?: continue
            if (id == peerId || this.peers.containsKey(id)) continue
            p.intermediator = peer.remotePeerId
            connect(p)
        }
    }

    override fun onSignal(peer: DcPeer, action: String, toPeerId: String, fromPeerId: String, data: JsonObject, reason: String?, fatal: Boolean) {
        // Addressed to this peer: a signal is handled with the relaying peer as intermediator, a
        // reject drops the sender's peer, and other actions are ignored.
        if (toPeerId == peerId) {
            if (action == "signal") handleSignal(fromPeerId, data, peer, null)
            else if (action == "reject") onSignalRejected(fromPeerId, reason, fatal)
            return
        }
        // Relayed on to a peer of ours, or refused back to the sender.
        val target = peers[toPeerId]
        // Forwarded only over an open channel; a reject for a peer that cannot be reached is
        // dropped without reply.
        if (target != null && target.opened) {
            if (action == "signal") target.sendPeerSignal(toPeerId, fromPeerId, data)
            else target.sendReject(toPeerId, fromPeerId, reason, fatal)
        } else if (action == "signal") {
            // Only signals are answered with a reject, so a reject never draws another reject.
            peer.sendReject(fromPeerId, toPeerId, "peer not found", false)
        }
    }

    override fun onSignal(peer: DcPeer, data: JsonObject) {
        // A peer whose reconnectId names an open peer sends its local signals through that peer;
        // otherwise they go to the signal server, on the channel recorded from its offer if there
        // was one.
        val via = peer.reconnectId?.let { peers[it] }
        if (via != null && via.opened) {
            via.sendPeerSignal(peer.remotePeerId, peerId!!, data)
        } else {
            signalClient?.sendSignal(peer.remotePeerId, data, peer.signalChannelName)
        }
    }

    override fun onJsonMessage(peer: DcPeer, json: JsonObject) {
    }

    companion object {
        /**
         * A handler bound to the main looper, so work can be posted there from network threads.
         */
        val mainHandler = Handler(Looper.getMainLooper())
        @Volatile
        var appContext: Context? = null
        /** Whether the origin takes Range requests. */
        @Volatile
        var rangeSupported = true
        @Volatile
        var level = 0
        @Volatile
        var endSn = -1L
        @Volatile
        var startSn = 0L
        @Volatile
        var targetDurationMs = 0L
        @Volatile
        var cacheDir: File? = null
    }
}
