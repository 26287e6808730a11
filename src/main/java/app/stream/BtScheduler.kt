/*
 * Coordinates peer-to-peer exchange of media segment pieces. It keeps the connected peers, records
 * which pieces are held locally and which loader is fetching each one, and keeps kilobyte totals
 * that it reports to a listener. Peers arrive through addPeer, which makes this object their
 * transfer listener. They leave through dropPeer, or are closed by the connection check that runs
 * every 40 seconds from construction until destroy. requestPiece attaches a peer to the forward or
 * reverse side of the SyncLoader registered in downloadMap, and notifyAllPeers tells the other
 * peers about a newly held piece. Counter and peer-list callbacks are posted to the main handler,
 * while the connection check itself runs on TaskExecutor.
 */
package app.stream

import android.os.Handler
import android.os.Looper
import app.cache.TimestampedData
import app.cache.net.stackTraceToString
import app.download.piece.DcPeer
import app.download.piece.Destroyer
import app.download.piece.MediaSession
import app.download.piece.P2pListener
import app.download.piece.PieceTransferListener
import app.download.piece.ProxyConfig
import app.logging.AppLogger
import app.p2p.ChannelClient
import app.p2p.core.TaskExecutor
import com.orhanobut.logger.Logger
import hls.segment.SegmentState
import java.util.LinkedHashMap
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Holds the peer, piece and traffic state shared by concrete schedulers, and serves both as the
 * media session and as the transfer listener of every added peer.
 */
abstract class BtScheduler(
    protected var config: ProxyConfig,
    private var listener: P2pListener?,
    private var useSeedCheck: Boolean
) : MediaSession,
    PieceTransferListener {

    @Volatile
    @JvmField protected var currentSn: Long = 0
    /**
     * Running totals in kilobytes. The add methods ignore amounts of zero or less and divide bytes
     * by 1024, and the reduce methods clamp at zero rather than going negative.
     */
    private var downloadKb = 0
    private var uploadKb = 0
    private var pendingKb = 0
    private var cachedKb = 0
    protected var httpLoadCount = 0

    /**
     * Both sync flags are cleared on every call to shouldSchedule.
     */
    @Volatile
    protected var syncRequested = false

    @Volatile
    protected var syncPending = false

    /**
     * Maps a key for each sn and level to the loader fetching that piece; removePeer parses each
     * key as level, then sn, separated by a dash, and casts every value to SyncLoader.
     */
    protected val downloadMap = DestroyerRegistry()
    protected val uploadMap = DestroyerRegistry()

    /**
     * Request counts per level; completePiece removes an sn from its level bucket, and removePeer
     * releases it.
     */
    protected val requestMap = RefCounter()
    /**
     * Local piece states, consulted before counting downloaded bytes and before announcing pieces
     * to peers.
     */
    protected val pieceFilter =
        SegmentTracker(useSeedCheck)
    protected val peerSet = PeerSet()
    protected val lock = Any()

    /**
     * Derived from the config, for example a reservedHttpTime of 3000 gives 4500.
     */
    protected var minP2pBufferTime = config.reservedHttpTime + 1500

    /**
     * Last playlist seq broadcast for each URL, used by findPlaylist as the lower bound.
     */
    private val playlistSeqs = HashMap<String, Long>()

    protected val bandwidth = BandwidthEstimator()

    companion object {
        // One handler on the main looper, shared by every instance.
        var mainHandler: Handler = Handler(Looper.getMainLooper())

        // Orders peers by oldest lastActivity first; the millisecond difference is converted to
        // Int.
        private val compareByLastActivity: (DcPeer, DcPeer) -> Int = { a, b ->
            (a.lastActivity - b.lastActivity).toInt()
        }

        // Yields null when the config has no playerClock.
        private val fetchClock: (BtScheduler) -> Long? = { scheduler ->
            scheduler.config.playerClock?.invoke()
        }

        // Without the segment id, the request goes out with a null id and a false flag, and it is
        // logged as a sync prefetch.
        private val onRequest = { peer: DcPeer, segId: String?, sn: Long, level: Int, reverse: Boolean, withSegId: Boolean ->
            if (withSegId) peer.sendRequest(segId, sn, level, true, reverse)
            else {
                Logger.i("notify syn prefetch $sn")
                peer.sendRequest(null, sn, level, false, reverse)
            }
        }

        private val notifyPending = { scheduler: BtScheduler, pendKb: Int ->
            scheduler.listener?.onPendingKb(pendKb)
        }

        private val notifyDownload = { scheduler: BtScheduler, dlKb: Int, speed: Int ->
            scheduler.listener?.onDownloadKb(dlKb, speed)
        }

        private val notifyUpload = { scheduler: BtScheduler, ulKb: Int, speed: Int ->
            scheduler.listener?.onUploadKb(ulKb, speed)
        }

        private val notifyPeerList = { scheduler: BtScheduler, peerIds: ArrayList<String> ->
            scheduler.listener?.onPeerList(peerIds)
        }

        // Closes a peer only while more than 4 peers remain, and only if it has had no data
        // exchange for over 180 s or no stats for 83 s or more. Each close lowers the count, so
        // with 6 dead peers just the first two are closed. Every other open peer receives a STATS
        // message with the current count and level.
        private val checkConnections = { scheduler: BtScheduler ->
            Logger.i("start check conns")
            val level = ChannelClient.Companion.level
            val ts = System.currentTimeMillis()
            var peerLen = scheduler.peerSet.peerMap.size
            scheduler.peerSet.peerList().forEach { peer ->
                if (peerLen > 4 && ((ts - peer.lastActivity) / 1000 > 180L || (ts - peer.lastStats) / 1000 >= 83L)
                ) {
                    Logger.w("close dead peer ${peer.remotePeerId} currentTs $ts dataExchangeTs ${peer.lastActivity} gotStatsTs ${peer.lastStats}")
                    // Marking the peer closed first makes the STATS branch and notifyAllPeers skip
                    // it.
                    peer.opened = false
                    peer.sendClose(false)
                    peerLen--
                } else {
                    if (peer.opened) {
                        val map = LinkedHashMap<String, Any>()
                        map.put("event", "STATS")
                        map.put("total_conns", peerLen)
                        map.put("level", level)
                        peer.sendJson(map)
                    }
                }
            }
        }
    }

    /**
     * Runs the check off the main thread, then schedules itself again 40000 ms later on the main
     * handler; only destroy removes it.
     */
    private val checkPeersTask: Runnable = object : Runnable {
        override fun run() {
            TaskExecutor.Companion.getInstance().execute {
                checkConnections(this@BtScheduler)
            }
            mainHandler.postDelayed(this@BtScheduler.checkPeersTask, 40000L)
        }
    }

    init {
        // The first check runs 40 s after construction.
        mainHandler.postDelayed(checkPeersTask, 40000L)
    }

    override fun getDownloadKb(): Int = this.downloadKb

    override fun getUploadKb(): Int = this.uploadKb

    override fun getPendingKb(): Int = this.pendingKb

    override fun getCachedKb(): Int = this.cachedKb

    override fun getPeers(): List<DcPeer> = this.peerSet.peerList()

    override fun peerCount(): Int = this.peerSet.peerMap.size

    override fun getCurrentSn(): Long = this.currentSn

    /**
     * Returns a peer's cached playlist whose timestamp is 1 to 3 above the last seq broadcast for
     * the URL. With a seq of 10, only timestamps 11, 12 and 13 match. It returns null when seed
     * checking is off or nothing was broadcast for the URL.
     */
    override fun findPlaylist(url: String): TimestampedData? {
        if (!useSeedCheck) return null
        val seqForUrl = playlistSeqs[url] ?: return null

        val localPeers = peerSet.peerList()
        val result =
            localPeers.firstOrNull { peer ->
                val cache = peer.playlists[url]
                cache != null && cache.timestamp > seqForUrl && cache.timestamp in seqForUrl..(seqForUrl + 3)
            }
        return result?.playlists?.get(url)
    }

    /**
     * Reads the player clock on the main looper and waits at most 100 ms for it. A timeout, an
     * exception, or a null clock failing the cast to Long gives -1. The wait can only succeed if
     * the main looper is free to run the task in time.
     */
    fun fetchClockSync(): Long {
        val futureTask = FutureTask(Callable<Long?> { fetchClock(this@BtScheduler) })
        mainHandler.post(futureTask)
        var clock: Long
        try {
            clock = futureTask.get(100, TimeUnit.MILLISECONDS) as Long
        } catch (e: Exception) {
            Logger.e(e.stackTraceToString())
            clock = -1
        }
        return clock
    }

    /**
     * Integer division drops the remainder: 1500 bytes adds 1 KB, and 1000 bytes adds 0 but still
     * posts a notification.
     */
    fun addPendingKb(bytes: Int) {
        if (bytes <= 0) return
        val kb = bytes / 1024

        pendingKb += kb
        mainHandler.post { notifyPending(this@BtScheduler, kb) }
    }

    fun addUploadKb(
        bytes: Int,
        speed: Int
    ) {
        if (bytes <= 0) return

        val kb = bytes / 1024
        uploadKb += kb
        mainHandler.post { notifyUpload(this@BtScheduler, kb, speed) }
    }

    /**
     * Does nothing if the piece is already complete; otherwise it marks it complete and drops it
     * from the request bucket of its level.
     */
    fun completePiece(sn: Long, level: Int) {
        val isReady = pieceFilter.isReady(sn, level, SegmentState.COMPLETE)
        if (isReady) return
        pieceFilter.mark(sn, level, SegmentState.COMPLETE)
        requestMap.bucketFor(level).remove(sn)
    }

    /**
     * Bytes count only when the piece has no local state yet, so data for a piece already held
     * adds nothing.
     */
    fun addDownloadKb(
        sn: Long,
        level: Int,
        bytes: Int,
        speed: Int
    ) {
        if (bytes <= 0) return

        val kb = bytes / 1024
        val isReady = this.pieceFilter.hasState(sn, level)

        if (!isReady) {
            this.downloadKb += kb
            mainHandler.post { notifyDownload(this@BtScheduler, kb, speed) }
        }
    }

    /**
     * Announces a local piece state to every open peer except the loader's forward and reverse
     * peers, peers already sent the same sn-level-state key, and peers whose own tracker already
     * shows that state. Nothing is sent if this state was already recorded locally.
     */
    fun notifyAllPeers (
        sn: Long,
        segId: String?,
        level: Int,
        state: SegmentState = SegmentState.COMPLETE
    ) {
        if (AppLogger.isLoggable()) Logger.d("notifyAllPeers $sn level $level state $state")

        if (this.pieceFilter.hasState(sn, level, state)) return

        val haveKey = "$sn-$level-$state"

        val reverse = state == SegmentState.PARTIAL_REVERSE

        val complete = state == SegmentState.COMPLETE

        var forwardPeer: DcPeer? = null

        var reversePeer: DcPeer? = null

        synchronized(downloadMap) {
            // Both peers stay null when no loader is registered for the piece.
            val loader = this.downloadMap.destroyers[this.downloadMap.key(sn, level)] as SyncLoader?
            forwardPeer = loader?.forwardPeer
            reversePeer = loader?.reversePeer
        }

        peerSet.peerList().forEach { peer ->
            if ((peer !== forwardPeer && peer !== reversePeer) && peer.opened && !peer.sentHaveKeys.contains(
                    haveKey
                )
            ) {
                val segments = peer.segmentTracker
                if (segments == null || !segments.isReady(sn, level, state)) {

                    if (sn >= 0L && AppLogger.isLoggable()) Logger.d("sendMsgHave $sn to ${peer.remotePeerId} reverse $reverse complete $complete")

                    val map = LinkedHashMap<String, Any>()

                    if (reverse) {
                        map.put("event", "HAVE_REVERSE")
                    } else {
                        map.put("event", "HAVE")
                        map.put("complete", complete)
                    }
                    map.put("sn", sn)
                    map.put("level", level)

                    if (segId != null) map.put("seg_id", segId)

                    peer.sendJson(map)
                    peer.sentHaveKeys.add(haveKey)


                    // With seed checking on, keys are removed from the front of the set's
                    // iteration order until 20 remain.
                    if (useSeedCheck && peer.sentHaveKeys.size > 20) {
                        do {
                            peer.sentHaveKeys.remove(peer.sentHaveKeys.first())
                        } while (peer.sentHaveKeys.size > 20)
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless a loader is registered for the piece and one of its sides is free. The
     * forward side is filled first, for PARTIAL_FORWARD or COMPLETE; otherwise the reverse side
     * takes PARTIAL_REVERSE or COMPLETE. For example, COMPLETE with the forward side taken
     * attaches the peer to the reverse side and sends a reverse request.
     */
    fun requestPiece(
        peer: DcPeer,
        segId: String?,
        sn: Long,
        level: Int,
        state: SegmentState,
        withSegId: Boolean
    ) {
        var destroyer: Destroyer? = null
        synchronized(this.downloadMap) {
            destroyer = this.downloadMap.destroyers[this.downloadMap.key(sn, level)]
        }
        val loader = destroyer as SyncLoader? ?: return

        if (loader.hasLeft() && loader.hasRight()) return

        // Gives up when deadline is under 400 ms away or already past. For example, 300 ms ahead
        // is ignored.
        val isAlmostDeadline =
            loader.continued || (loader.deadline > 0 && loader.deadline - System.currentTimeMillis() < 400L)
        // A loader already marked continued is also left alone, and a deadline of 0 or less counts
        // as no deadline.
        if (isAlmostDeadline) {
            Logger.i("almost deadline, ignored")
        } else if (!loader.hasLeft() && (state == SegmentState.PARTIAL_FORWARD || state == SegmentState.COMPLETE)) {
            loader.attachLeft(peer)
            onRequest(peer, segId, sn, level, false, withSegId)
        } else if (!loader.hasRight() && (state == SegmentState.PARTIAL_REVERSE || state == SegmentState.COMPLETE)) {
            loader.attachRight(peer)
            onRequest(peer, segId, sn, level, true, withSegId)
        }
    }

    /**
     * For each loader that uses this peer on either side, detaches the peer, releases the request
     * count and acknowledges the piece to the peer. The peer stays in peerMap, and it returns at
     * once if the peer is not there.
     */
    fun removePeer(peerIdToDelete: String) {
        val peer = peerSet.peerMap[peerIdToDelete]
            ?: return
        val iterator = downloadMap.destroyers.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Keys are split as level, then sn.
            val parts = entry.key.split("-")
            val sn = parts[1].toLong()
            val level = parts[0].toInt()
            val loader = entry.value as SyncLoader
            val has =
                loader.forwardPeer?.remotePeerId == peerIdToDelete || loader.reversePeer?.remotePeerId == peerIdToDelete
            if (has) {
                Logger.i("delete ${entry.key} in requestingMap")
                loader.detach(peer)
                requestMap.release(sn, level)
                peer.ackSegment(sn, level)
            }
        }
    }

    fun shouldSchedule(p2pLoading: Boolean, peerRequested: Boolean): Boolean {
        syncPending = false
        syncRequested = false

        val haveActivePeers = haveActivePeers()
        // No peer able to take a request means no scheduling.
        if (!haveActivePeers) return false

        // Neither flag set: true about 80% of the time. Exactly one set: follows p2pLoading.
        // Both set: true.
        return if (!p2pLoading && !peerRequested) {
            Math.random() > 0.2
        } else if (!p2pLoading || !peerRequested) {
            p2pLoading
        } else {
            true
        }
    }

    /**
     * Returns true at the first peer that can take a request, after logging the state of each peer
     * checked before it.
     */
    protected fun haveActivePeers(): Boolean {
        return if (this.peerSet.peerMap.isEmpty()) {
            false
        } else {
            val members = peerSet.peerMap.values
            var result = false
            for (peer in members) {
                if (peer.canRequest()) {
                    result = true
                    break
                }
                if (AppLogger.isLoggable()) Logger.d(
                    "${peer.remotePeerId} peer connect ${peer.opened} downloading ${peer.downloading} sn ${peer.currentPiece.sn} packets ${peer.receivedChunks.size} total ${peer.currentPiece.attachments}"
                )
            }
            result
        }
    }

    /**
     * Drops the listener, stops the periodic check and empties the peer map; peers are not sent a
     * close.
     */
    override fun destroy() {
        Logger.i("BtScheduler destroy")
        this.listener = null
        mainHandler.removeCallbacks(this.checkPeersTask)
        this.peerSet.peerMap.clear()
        syncPeerList()
    }

    fun syncPeerList() {
        // The ids are copied now, so later changes to the map do not alter the posted list.
        val peerIds = ArrayList<String>(peerSet.peerMap.keys)
        mainHandler.post {
            notifyPeerList(
                this@BtScheduler,
                peerIds
            )
        }
    }

    /**
     * Does nothing unless seed checking is on.
     */
    override fun broadcastPlaylist(playlistUrl: String, data: String, seq: Long) {
        if (!useSeedCheck) return

        Logger.i("broadcast playlist seq $seq")
        peerSet.peerList().forEach { p ->
            val existing = p.playlists[playlistUrl]
            // Peers already holding this seq or newer are skipped. The seq is recorded for
            // findPlaylist even if no peer was sent it.
            if (!(existing != null && existing.timestamp >= seq)) {
                val map = LinkedHashMap<String, Any>()
                map.put("event", "PLAYLIST")
                map.put("url", playlistUrl)
                map.put("data", data)
                map.put("seq", seq)
                p.sendJson(map)
            }
        }
        this@BtScheduler.playlistSeqs[playlistUrl] = seq
    }

    /**
     * The peer's loaders are released, but the peer stays connected.
     */
    override fun onDownloadAborted(
        peer: DcPeer,
        sn: Long,
        segId: String,
        level: Int,
        reason: String?
    ) {
        Logger.w("peer ${peer.remotePeerId} download aborted, reason $reason")
        removePeer(peer.remotePeerId)
    }

    /**
     * removePeer must run first because it looks the peer up in peerMap and returns early once it
     * is gone.
     */
    override fun dropPeer(peer: DcPeer) {
        removePeer(peer.remotePeerId)
        this.peerSet.peerMap.remove(peer.remotePeerId)
        syncPeerList()
    }

    override fun reduceUploadKb(kb: Int) {
        if (this.uploadKb >= kb) this.uploadKb -= kb
        else this.uploadKb = 0
    }

    /**
     * Peers idle for over 180 s, sorted with the longest idle first; an empty list when none
     * qualify.
     */
    override fun getStalePeers(): List<DcPeer> {
        val now = System.currentTimeMillis()

        val stalePeers = peerSet.peerList()
            .filter { peer -> (now - peer.lastActivity) / 1000 > 180L }.toMutableList()
        if (stalePeers.isNotEmpty()) stalePeers.sortWith(Comparator(compareByLastActivity))

        return stalePeers
    }

    override fun requestPeersFromPeers() {
        Logger.i("request peers from peers")
        peerSet.peerList().forEach { peer ->
            val msg = LinkedHashMap<String, Any>()
            msg.put("event", "GET_PEERS")
            peer.sendJson(msg)
        }
    }

    override fun getListener(): P2pListener? = this.listener

    override fun setListener(listener: P2pListener?) {
        this.listener = listener
    }

    override fun reduceDownloadKb(kb: Int) {
        if (this.downloadKb >= kb) this.downloadKb -= kb
        else this.downloadKb = 0
    }

    override fun reducePendingKb(kb: Int) {
        if (this.pendingKb >= kb) this.pendingKb -= kb
        else this.pendingKb = 0
    }

    override fun reduceCachedKb(kb: Int) {
        if (this.cachedKb >= kb) this.cachedKb -= kb
        else this.cachedKb = 0
    }

    override fun addPeer(peer: DcPeer, field: Map<Int, Array<Long>>) {
        peerSet.peerMap.put(peer.remotePeerId, peer)
        peer.transferListener = this
        syncPeerList()
        Logger.i("add peer ${peer.remotePeerId}, now has ${peerCount()} peers")

        // Asks the new peer for more peers only when it initiated the connection, at most 5 peers
        // are held, and it reports more than 1 peer.
        if (peer.initiator && peerCount() <= 5 && peer.peerCount > 1) {
            val map = LinkedHashMap<String, Any>()
            map.put("event", "GET_PEERS")
            peer.sendJson(map)
        }
    }

    override fun onPeerAborted(peer: DcPeer) {
        removePeer(peer.remotePeerId)
    }

    override fun onUploaded(
        peer: DcPeer,
        segId: String,
        sn: Long,
        level: Int,
        uploadedBytes: Int,
        speed: Int
    ) {
        // Uploads of zero bytes or less are neither counted nor logged.
        if (uploadedBytes > 0) {
            this.addUploadKb(uploadedBytes, speed)
            Logger.i("Uploaded seg ${segId} size $uploadedBytes to ${peer.remotePeerId}")
        }
    }
}
