/*
 * Loads HLS segments for a player from a segment cache, from peers over data channels, or over
 * http, and serves the same segments to other peers. loadSegment is the entry point: it estimates
 * the player's remaining buffer, then picks the cache, a peer-driven SyncLoader (reused or new),
 * or the http path. It then blocks on a Rendezvous registered under the segId until one of those
 * paths calls Rendezvous.complete. Peer callbacks keep per-peer trackers, requestMap and
 * pieceFilter current, and can end the wait in loadWithNoPrefetch through liveLatch.
 * onDataChannelRequest answers peers from the cache, by relaying a loader's chunks, through an
 * http broadcaster, or by waiting for the segment to be stored. In non-seed mode checkPeersTask
 * runs checkPeers on a timer to prefetch later segments; in seed mode checkPeers runs from
 * callbacks only while no player request is active.
 */
package app.scheduler

import com.orhanobut.logger.Logger
import app.p2p.ChannelClient.Companion as ClientConfig
import app.logging.AppLogger
import disk.CacheFiles
import app.download.piece.DcPeer
import app.download.piece.LoadListener
import app.download.piece.P2pListener
import app.download.piece.ProxyConfig
import app.p2p.core.TaskExecutor
import app.loader.SegmentBroadcaster
import app.loader.cancelAllRequests
import app.loader.loadSegment
import app.loader.filterPeers
import app.pending.Rendezvous
import app.cache.sync.SyncTime
import hls.segment.HlsSegment
import hls.segment.Segment
import hls.segment.SegmentCache
import app.download.piece.SegmentListener
import hls.segment.BroadcastReceiver
import hls.segment.SegmentState
import app.stream.BtScheduler
import app.stream.DataChannelPieceMsg
import app.stream.SyncLoader
import app.stream.SynthesizerExtra
import app.stream.SynthesizerInfo
import app.stream.TargetPeers
import app.cache.net.isBinaryContent
import app.cache.net.stackTraceToString
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock

/**
 * seedCheckEnabled selects one of two modes. When true, the disk cache has size 0, prefetch checks
 * only currentSn+1 and +2, and loadWithNoPrefetch may wait for a peer announcement. When false,
 * timed prefetch runs between ClientConfig.startSn and endSn, and disk evictions are broadcast to
 * peers as LOST.
 */
class SegmentScheduler constructor(config: ProxyConfig, listener: P2pListener?, private val seedCheckEnabled: Boolean) :
    BtScheduler(config, listener, seedCheckEnabled), LoadListener {

    /**
     * Segment that loadSegment is waiting for. It is set before a load path is chosen and cleared
     * when loadSegment returns. Null means no player request is in flight: that is when seed mode
     * runs checkPeers from callbacks, and onSynthesizerError retries over http only for this
     * segment.
     */
    @Volatile
    private var currentSegment: Segment? = null

    /**
     * sn that loadWithNoPrefetch is waiting for a peer to announce. onPeerHave resets it to 0 on a
     * match, and a 0 after the wait tells loadWithNoPrefetch that the announcement arrived.
     */
    @Volatile
    private var requestingSn: Long = 0

    /**
     * Non-null only during the wait in loadWithNoPrefetch, where onPeerHave counts it down to end
     * the wait early. Its null check also keeps a second wait from starting.
     */
    @Volatile
    private var liveLatch: CountDownLatch? = null
    /**
     * Number of peers that got a prefetch loader in the last checkPeers round. checkDelay derives
     * the next interval from it, and checkPeersTask resets it.
     */
    private var loadedPeers: Int = 0
    /**
     * sn of the last segment taken from the cache or newly loaded over http. checkPeers does
     * nothing while it is 0. In non-seed mode, once it reaches prefetchLimitSn, prefetch restarts
     * from fallbackStartSn.
     */
    private var lastLoadedSn: Long = 0
    /**
     * Passed through unchanged to the http loadSegment call.
     */
    var useProgressListener = true
    /**
     * Upper sn bound for non-seed prefetch, taken from ClientConfig.endSn in init. It stays -1 in
     * seed mode, where checkPeers does not read it.
     */
    private var prefetchLimitSn = -1L
    /**
     * sn of the most recent disk eviction, -1 until one happens. checkPeers uses it to pause
     * non-seed prefetch close to currentSn.
     */
    private var lastEvictedSn = -1L
    /**
     * Maps an sn to the segId cached for it. It is filled when a segment enters the cache, so
     * requests that carry no segId, or that wait on an sn, can find the cached segment.
     */
    private val segIdBySn: MutableMap<Long, String> = ConcurrentHashMap<Long, String>()
    /**
     * Per-sn monitor objects. onDataChannelRequest waits on them, and onSegmentStored notifies and
     * removes them. Access is guarded by this scheduler's monitor.
     */
    private val waitLocks = HashMap<Long, Any>()
    /**
     * Number of sn values one checkPeers round may scan: 2 in seed mode, 150 otherwise.
     */
    private var maxCheckCount: Int
    /**
     * Distance past currentSn where a checkPeers scan starts: 1 in seed mode, 2 otherwise.
     */
    private var prefetchOffset: Int
    /**
     * Start sn for non-seed prefetch once lastLoadedSn has reached prefetchLimitSn, taken from
     * ClientConfig.startSn.
     */
    private var fallbackStartSn: Long = 0
    private var loadCount = 0

    /**
     * Memory and disk cache of loaded segments, built in init. Writes to it happen under lock, and
     * its eviction listener feeds back into pieceFilter, requestMap and segIdBySn.
     */
    @Volatile
    private var segmentCache: SegmentCache

    /**
     * Repeating timer, posted only in non-seed mode. Each run takes the next delay, clears the
     * round count, runs checkPeers on the TaskExecutor and reposts itself.
     */
    private val checkPeersTask = object : Runnable {
        override fun run() {
            // The delay is read before loadedPeers is cleared, so it uses the count set by the
            // previous checkPeers round.
            val delay = checkDelay()
            Logger.i("loaded peers $loadedPeers next checkDelay is $delay")
            loadedPeers = 0
            TaskExecutor.get().execute { checkPeers() }
            mainHandler.postDelayed(this, delay)
        }
    }

    @Synchronized
    private fun getWaitLock(sn: Long): Any {
        return waitLocks.let {
            if (it.containsKey(sn)) {
                it[sn]
            } else {
                val obj = Any()
                waitLocks[sn] = obj
                obj
            }
        }!!
    }

    /**
     * Teardown order: base cleanup, cancel pending http requests, drop the wait locks, stop the
     * timer, then clear the cache on a worker thread.
     */
    override fun destroy() {
        super.destroy()
        Logger.i("SnScheduler destroy")
        cancelAllRequests()
        synchronized(this) { waitLocks.clear() }
        mainHandler.removeCallbacks(checkPeersTask)
        TaskExecutor.get().execute { clearCache(segmentCache) }
    }

    /**
     * Used when the buffer is too short for a normal peer load. With range support it reuses an
     * existing SyncLoader for sn and level that has data, otherwise it goes straight to http.
     * remainLoadTime is only logged.
     */
    private fun loadWithLowBuffer(sn: Long, level: Int, segId: String, segment: HlsSegment, remainLoadTime: Long) {
        Logger.i("loadWithLowBuffer $level-$sn remainLoadTime $remainLoadTime")
        val syn =
            synchronized(downloadMap) {
                downloadMap.destroyers[downloadMap.key(sn, level)]
            } as SyncLoader?

        // A loader that already holds part of the data is finished with http instead of restarting
        if (ClientConfig.rangeSupported && syn != null &&
            !(syn.forwardOffset < 0 && syn.reverseOffset >= syn.info.attachments)
        ) {
            Logger.i("syn has partial buffer for $sn, terminate it")
            Logger.w("syn terminate")
            // The loader is handed this request's segment before sync is called on it.
            syn.segment = segment
            syn.sync(false, false)
        } else {
            Logger.i("low buffer time, http loadSegment $segId")
            loadFromHttp(segment)
        }
    }

    /**
     * Listener callback for a finished segment from a SyncLoader, which is created with this
     * scheduler as its listener. It wakes the waiting loadSegment, records p2p and http traffic,
     * caches and announces the segment if it is new, then removes the loader.
     */
    override fun onSynthesizerOutput(segment: HlsSegment, info: SynthesizerInfo) {
        val speed = info.speed
        val httpBytes = info.httpBytes
        val p2pBytes = info.p2pBytes
        // httpLoadCount rises when an output needed http bytes and falls, never below zero, when it
        // did not. onPeerHave uses it to decide whether to prefetch the next sn.
        if (httpBytes > 0) {
            ++httpLoadCount
        } else if (httpLoadCount > 0) {
            --httpLoadCount
        }

        val sn = segment.sn
        val level = segment.level
        val segId = segment.segId

        Logger.i("onSynthesizerOutput sn $sn http $httpBytes p2p $p2pBytes")

        // Throws a NullPointerException if the output carries no data, before anything is
        // completed or cached.
        segment.data!!

        // A loadSegment waiting on this segId can return as soon as this runs; the cache and peer
        // updates below happen afterwards on this thread.
        Rendezvous.complete(segId, segment)
        addDownloadKb(sn, level, p2pBytes, speed)
        addPendingKb(httpBytes)

        // Only a segment not yet cached is stored, mapped in segIdBySn and announced to peers as
        // complete. A duplicate output only completes the rendezvous and frees the loader.
        if (!segmentCache.hasSegment(segId)) {
            segIdBySn[sn] = segId
            synchronized(lock) {
                if (AppLogger.isLoggable()) {
                    Logger.d("segment manager add seg %s", segId)
                }
                segmentCache.putSegment(segId, segment)
            }
            notifyAllPeers(sn, segId, level)
            completePiece(sn, level)
        }
        // The loader for this sn and level is removed in every case, so a later load for that key
        // starts fresh.
        downloadMap.destroy(sn, level)
        // In seed mode, when no player request is waiting, a finished load immediately triggers
        // the next prefetch check.
        if (seedCheckEnabled && currentSegment == null) {
            checkPeers()
        }
    }

    /**
     * Chooses up to two source peers when no loader exists: a forward peer, attached left, and a
     * reverse peer, attached right. The order of preference is two complete peers; then one
     * complete peer paired with a partial peer of the missing direction; then one complete peer on
     * a random side; then a single partial peer. With no candidate, it may wait for an
     * announcement before falling back to http.
     */
    private fun loadWithNoPrefetch(sn: Long, level: Int, segId: String, segment: HlsSegment, loadTimeout: Long) {
        Logger.i("loadWithNoPrefetch $level-$sn loadTimeout $loadTimeout")

        // Peers are only considered when requestMap records that some peer has this sn at this
        // level.
        val targetPeers = if (haveActivePeers() && requestMap.bucketFor(level).containsKey(sn)) {
            val peers = peerSet.available()
            val complete = filterPeers(peers, SegmentState.COMPLETE, sn, level)
            if (complete.size >= 2) {
                TargetPeers(forwardPeer = complete[0], reversePeer = complete[1])
            } else if (complete.size == 1) {
                val forward = filterPeers(peers, SegmentState.PARTIAL_FORWARD, sn, level)
                if (forward.isNotEmpty()) {
                    TargetPeers(forwardPeer = forward[0], reversePeer = complete[0])
                } else {
                    val reverse = filterPeers(peers, SegmentState.PARTIAL_REVERSE, sn, level)
                    if (reverse.isNotEmpty()) {
                        TargetPeers(forwardPeer = complete[0], reversePeer = reverse[0])
                    } else {
                        // With one complete peer and no partial one, the side is picked at random
                        // with equal odds.
                        if (Math.random() > 0.5)
                            TargetPeers(forwardPeer = null, reversePeer = complete[0])
                        else
                            TargetPeers(forwardPeer = complete[0], reversePeer = null)
                    }
                }
            } else {
                val forward = filterPeers(peers, SegmentState.PARTIAL_FORWARD, sn, level)
                if (forward.isNotEmpty()) {
                    TargetPeers(forwardPeer = forward[0], reversePeer = null)
                } else {
                    val reverse = filterPeers(peers, SegmentState.PARTIAL_REVERSE, sn, level)
                    if (reverse.isNotEmpty()) {
                        TargetPeers(forwardPeer = null, reversePeer = reverse[0])
                    } else {
                        TargetPeers(forwardPeer = null, reversePeer = null)
                    }
                }
            }
        } else {
            TargetPeers(forwardPeer = null, reversePeer = null)
        }

        if (targetPeers.forwardPeer == null && targetPeers.reversePeer == null) {
            // waitTime is loadTimeout less 1500 ms. A loadTimeout of 3500 gives 2000, which is
            // also the cap the await below applies.
            val waitTime = loadTimeout - 1500
            // Waiting happens only in seed mode, when shouldSchedule allows it, no other wait is
            // active and some time is left.
            if (
                seedCheckEnabled &&
                shouldSchedule(syncPending, syncRequested) &&
                liveLatch == null &&
                waitTime > 0
            ) {
                // Wait for a peer to announce this segment before falling back to http
                requestingSn = sn
                Logger.i("loadWithNoPrefetch start hangup")
                liveLatch = CountDownLatch(1)
                val waitStartTime = System.currentTimeMillis()
                try {
                    if (AppLogger.isLoggable()) {
                        Logger.d("liveLatch await for $waitTime")
                    }
                    // The wait ends early when onPeerHave counts down the latch for requestingSn.
                    liveLatch!!.await(if (waitTime > 2000L) 2000L else waitTime, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    Logger.e(e.stackTraceToString())
                    throw e
                } finally {
                    // Cleared in finally, so a timed-out or interrupted wait does not block the
                    // next one.
                    liveLatch = null
                }
                // requestingSn is 0 only if onPeerHave saw the announcement, so peer selection is
                // retried with the time already spent subtracted. For example, a loadTimeout of
                // 3500 with an announcement after 500 ms retries with 3000.
                if (requestingSn == 0L) {
                    loadWithNoPrefetch(sn, level, segId, segment, loadTimeout - (System.currentTimeMillis() - waitStartTime))
                    return
                }
            }
            loadFromHttp(segment)
            return
        }
        loadWithPrefetch(sn, level, segId, segment, targetPeers, loadTimeout)
    }

    /**
     * Records a peer's announcement of sn. When both flags are set, reverse takes precedence over
     * complete; with neither set, the state is forward partial.
     */
    override fun onPeerHave(peer: DcPeer, sn: Long, segId: String?, level: Int, reverse: Boolean, complete: Boolean) {
        val peerId = peer.remotePeerId
        if (AppLogger.isLoggable()) {
            Logger.d("dc %s have %d level %d", peerId, sn, level)
        }
        val state = if (reverse) {
            SegmentState.PARTIAL_REVERSE
        } else if (complete) {
            SegmentState.COMPLETE
        } else {
            SegmentState.PARTIAL_FORWARD
        }

        synchronized(peer) {
            peer.segmentTracker?.mark(sn, level, state)
        }

        // requestMap.acquire is called only for an sn and level not already in pieceFilter, as in
        // addPeer. release is used in onSegmentLost, onPieceNotFound and dropPeer.
        if (!pieceFilter.hasState(sn, level)) {
            requestMap.acquire(sn, level)
        }

        // A peer that can take a request is used at once in two cases. If it has the segment the
        // player is waiting for, the request is urgent. If recent outputs needed http bytes and
        // the sn is the one after currentSn, the request is not urgent.
        if (peer.canRequest()) {
            if (currentSegment?.sn == sn && currentSegment?.level == level) {
                requestPiece(peer, currentSegment?.segId, sn, level, state, true)
            } else if (httpLoadCount >= 1 && sn == currentSn + 1L) {
                requestPiece(peer, null, sn, level, state, false)
            }
            if (seedCheckEnabled && currentSegment == null) {
                checkPeers()
            }
        }

        // Ends the liveLatch wait in loadWithNoPrefetch. Resetting requestingSn to 0 is how that
        // method learns the segment was announced.
        if (seedCheckEnabled && sn == requestingSn) {
            Logger.i("receive requestingSN $sn from $peerId")
            requestingSn = 0
            liveLatch?.countDown()
        }
    }

    /**
     * Only logs; no scheduler state changes here.
     */
    override fun onDataChannelError(peer: DcPeer, segId: String?, sn: Long, level: Int) {
        Logger.w("datachannel download error $sn from ${peer.remotePeerId}")
    }

    /**
     * Forgets a peer's claim to sn, but only when the peer's canSendPiece(sn, level) holds. Its
     * tracker entry is cleared and one requestMap reference is released.
     */
    override fun onSegmentLost(peer: DcPeer, sn: Long, segId: String?, level: Int) {
        val peerId = peer.remotePeerId
        if (AppLogger.isLoggable()) {
            Logger.d("dc $peerId lost $sn")
        }
        if (peer.canSendPiece(sn, level)) {
            peer.segmentTracker?.clear(sn, level)
            requestMap.release(sn, level)
        }
    }

    /**
     * Removes a peer that cancelled its download from the http broadcaster's subscribers for sn
     * and level, after its handler is told to abort. Nothing happens if there is no broadcaster or
     * the peer is not subscribed.
     */
    override fun onDataChannelCancel(peer: DcPeer, segId: String, sn: Long, level: Int) {
        val builder = synchronized(uploadMap) {
            uploadMap.destroyers[uploadMap.key(sn, level)]
        } as SegmentBroadcaster?
        if (builder != null) {
            val peerId = peer.remotePeerId
            val subscriber = builder.handlers.find { it.getRemotePeerId() == peerId } ?: return
            subscriber.onAbort("aborted by cancel")
            synchronized(builder.handlers) {
                builder.handlers.remove(subscriber)
            }
        }
    }

    /**
     * Downloads the segment over http and registers the broadcaster as the upload source, so peers
     * can subscribe while it streams. Every outcome completes the Rendezvous for segId: with data
     * on success, with statusCode set on error, and without data for a body that fails the content
     * check.
     */
    private fun loadFromHttp(segment: HlsSegment) {
        // syncPending is cleared here and set in loadWithPrefetch; loadWithNoPrefetch passes it to
        // shouldSchedule.
        this.syncPending = false
        val segId = segment.segId
        val sn = segment.sn
        val level = segment.level
        val headers = segment.headers
        loadSegment(
            segment,
            headers ?: LinkedHashMap<String, String>(),
            object : SegmentListener, BroadcastReceiver {
                override fun onBuilderCreated(builder: SegmentBroadcaster) {
                    uploadMap.register(sn, level, builder)
                    // Peers are told the segment is partial-forward as soon as http streaming
                    // starts, so onDataChannelRequest can subscribe them to this builder.
                    notifyAllPeers(segment.sn, segId, segment.level, SegmentState.PARTIAL_FORWARD)
                }

                override fun onSegmentError(segId: String, errCode: Int, tooManyErrors: Boolean) {
                    Logger.e("failed to request ts from %s", segment.segId)
                    uploadMap.destroy(sn, level)
                    // statusCode carries the http error to whoever reads the completed segment,
                    // since data stays unset.
                    segment.statusCode = errCode
                    Rendezvous.complete(segId, segment)
                }

                override fun onSegmentLoaded(body: ByteArray, contentType: String) {
                    if (AppLogger.isLoggable()) {
                        Logger.d(
                            "receive ts from http size %d SN %d level %d segId %s",
                            body.size,
                            segment.sn,
                            segment.level,
                            segment.segId
                        )
                    }
                    segment.contentType = contentType
                    // A body that fails isBinaryContent is neither cached nor announced, but still
                    // completes the rendezvous.
                    val valid = contentType.isBinaryContent(body.size)
                    if (valid) {
                        segment.data = body
                        segIdBySn[segment.sn] = segId
                        if (!segmentCache.hasSegment(segment.segId)) {
                            synchronized(lock) {
                                segmentCache.putSegment(segId, segment)
                            }
                        }
                    }
                    Rendezvous.complete(segId, segment)
                    uploadMap.destroy(sn, level)
                    if (!valid) {
                        Logger.w("loaded segment contentType is $contentType")
                        return
                    }
                    // If pieceFilter already records this sn and level, the remaining bookkeeping
                    // is skipped so it is not repeated.
                    if (pieceFilter.hasState(segment.sn, segment.level)) {
                        return
                    }
                    lastLoadedSn = segment.sn
                    notifyAllPeers(segment.sn, segId, segment.level)
                    completePiece(segment.sn, segment.level)
                    addPendingKb(body.size)
                }
            },
            config.httpOptions,
            useProgressListener
        )
    }

    /**
     * Serves a cache hit on a worker thread; deliverCached completes the rendezvous loadSegment
     * waits on.
     */
    private fun loadFromCache(segment: Segment) {
        Logger.i("hit cache ${segment.sn}")
        this.lastLoadedSn = segment.sn
        TaskExecutor.get().execute { deliverCached(segment) }
    }

    /**
     * Answers a peer's request for sn, trying these sources in order: the local cache; relaying a
     * running SyncLoader's chunks in the requested direction; subscribing to a running http
     * broadcaster; and, for sn at or after currentSn, waiting up to 3 s for the segment to be
     * stored. Anything else gets a not-found reply. The calling thread blocks while relaying or
     * waiting.
     */
    override fun onDataChannelRequest(peer: DcPeer, segId: String?, sn: Long, level: Int, urgent: Boolean, isReverse: Boolean) {
        // Marks that peers request from this node; loadWithNoPrefetch passes this flag to
        // shouldSchedule.
        syncRequested = true

        val remotePeerId = peer.remotePeerId
        if (AppLogger.isLoggable()) {
            Logger.d("onDataChannelRequest $sn from ${peer.remotePeerId}")
        }

        // A request without a segId falls back to the segId recorded for sn.
        val actualSegId = segId ?: segIdBySn[sn]

        // A loader can relay only after onPieceLoaded has set its startTime, and only if it has a
        // peer on the requested side: right for reverse, left for forward.
        val syn = synchronized(downloadMap) {
            downloadMap.destroyers[downloadMap.key(sn, level)]
        } as SyncLoader?

        val canServe = syn != null && syn.startTime > 0L &&
            (isReverse && syn.hasRight() || !isReverse && syn.hasLeft())

        if (actualSegId != null && segmentCache.hasSegment(actualSegId)) {
            Logger.i("found seg $sn from bufMgr")
            val seg = segmentCache.getSegment(actualSegId)
            // hasSegment and getSegment can disagree if the entry was evicted in between. The peer
            // then gets not-found, and the disk-eviction handler runs to clear the sn locally.
            if (seg != null) {
                peer.sendPiece(seg.data!!, seg.segId, seg.sn, seg.level, isReverse)
            } else {
                peer.sendPieceNotFound(actualSegId, sn, level)
                Logger.i("notify segment removed $sn")
                segmentCache.listener?.onDiskEvicted(sn, actualSegId, level)
            }
        } else if (canServe && syn != null && !syn.cancelled) {
            // Relay what the upstream peer has delivered so far, then keep forwarding as more arrives
            val target: DcPeer
            if (isReverse) {
                // This is the upstream peer feeding the loader on the requested side; its received
                // chunks are forwarded.
                target = syn.reversePeer!!
            } else {
                target = syn.forwardPeer!!
            }

            val dcPiece = target.currentPiece

            target.ackPending = true
            peer.beginPiece(dcPiece)
            Logger.i("target had ${target.receivedChunks.size} packets of $sn, wait for remain from upstream ${target.remotePeerId}")

            val packetList = ArrayList<ByteBuffer>()
            for (buf in target.receivedChunks) {
                // Use duplicate to avoid buffer position changes affecting others
                packetList.add(buf.duplicate())
            }
            // sent counts the chunks written, using the count writeBuffers returns. The loop runs
            // until sent reaches the piece's attachments count.
            var sent = 0
            sent += peer.writeBuffers(packetList)

            val packetCount = dcPiece.attachments
            var abort = false
            while (!abort && sent < packetCount) {
                if (!peer.uploading) {
                    Logger.w("peer ${peer.remotePeerId} is not uploading")
                    break
                }
                // The thread wakes at least every 500 ms and forwards any chunks received since
                // the last write, indexing receivedChunks from sent.
                synchronized(target.lock) {
                    try {
                        target.lock.wait(500)
                    } catch (e: InterruptedException) {
                        Logger.e(e.stackTraceToString())
                    }
                    // Relaying stops with an abort when the upstream is no longer downloading and
                    // lacks some chunks, or when it has moved on to another sn.
                    if (target.downloading || target.receivedChunks.size >= packetCount) {
                        if (target.currentPiece.sn == sn) {
                            val bufList = ArrayList<ByteBuffer>()
                            val receivedCount = target.receivedChunks.size
                            if (sent < receivedCount) {
                                for (i in sent until receivedCount) {
                                    bufList.add(target.receivedChunks.get(i).duplicate())
                                }
                            }
                            sent += peer.writeBuffers(bufList)
                        } else {
                            Logger.e("upstream mismatch!")
                            peer.sendAbort("aborted by upstream mismatch")
                            abort = true
                        }
                    } else {
                        Logger.e("currentBufArrSize ${target.receivedChunks.size}")
                        peer.sendAbort("aborted by upstream peer")
                        abort = true
                    }
                }
            }

            // finishUpload is sent only while the peer still reports uploading.
            if (peer.uploading) {
                peer.finishUpload()
                Logger.i("sendPartialBuffer $sn finished total $packetCount")
            }
        } else {
            val builder = uploadMap.find(sn, level) as SegmentBroadcaster?
            if (builder != null) {
                // 当前查询的sn挂起等待
                synchronized(builder) {
                    Logger.i("peer request $sn wait from builder, sent ${builder.buffers.size}")
                    // Both calls run under the builder's monitor, and the piece is begun on the
                    // peer before the TransportSink is subscribed.
                    peer.beginPiece(builder.pieceMsg)
                    builder.subscribe(false, TransportSink(peer, builder.pieceMsg, builder, this))
                }
            } else if (sn >= currentSn) {
                val lock = getWaitLock(sn)
                try {
                    Logger.i("peer request $sn wait for seg 3.0s")
                    // The wait ends when onSegmentStored caches a segment with this sn, or after
                    // 3000 ms. Either way, segIdBySn and the cache are checked once afterwards.
                    synchronized(lock) {
                        (lock as Object).wait(3000)
                    }
                } catch (e: InterruptedException) {
                    Logger.e(e.stackTraceToString())
                }

                val segmentId = segIdBySn[sn]
                Logger.i("peer request notify _segId $segmentId to $remotePeerId")
                if (segmentId != null) {
                    val segment = segmentCache.getSegment(segmentId)
                    if (segment != null) {
                        peer.sendPiece(segment.data!!, segment.segId, segment.sn, segment.level, isReverse)
                    } else {
                        peer.sendPieceNotFound(segmentId, sn, level)
                    }
                } else {
                    peer.sendPieceNotFound(segmentId, sn, level)
                }
            } else {
                peer.sendPieceNotFound(actualSegId, sn, level)
            }
        }
    }

    /**
     * Starts or re-arms a SyncLoader for sn and attaches the given peers, sending each a request.
     * A new loader is created only if at least one target peer exists; otherwise the segment goes
     * to http. An existing loader keeps the peers it already has and receives the new segment and
     * wait time.
     */
    private fun loadWithPrefetch(sn: Long, level: Int, segId: String, segment: HlsSegment, targetPeers: TargetPeers, remainLoadTime: Long) {
        this.syncPending = true
        val forwardPeer = targetPeers.forwardPeer
        val reversePeer = targetPeers.reversePeer

        var syn = synchronized(downloadMap) {
            downloadMap.destroyers[downloadMap.key(sn, level)]
        } as SyncLoader?
        val extra = SynthesizerExtra(segment, config.reservedHttpTime - 500)
        if (syn == null) {
            if (targetPeers.forwardPeer == null && targetPeers.reversePeer == null) {
                loadFromHttp(segment)
                return
            }
            syn = SyncLoader(bandwidth, config, sn, level, ClientConfig.rangeSupported, this, extra)
            downloadMap.register(sn, level, syn)
        } else {
            syn.segment = extra.segment
            syn.waitTimeout = extra.httpLoadTime
        }

        Logger.i("syn setTimeout $remainLoadTime")
        // A budget of zero or less gives the loader only 15 ms before its sync runs. A positive
        // budget also records an absolute deadline, for example now plus 4500 ms.
        if (remainLoadTime <= 0L) {
            syn.scheduleSync(15L, false)
        } else {
            syn.deadline = System.currentTimeMillis() + remainLoadTime
            syn.scheduleSync(remainLoadTime, true)
        }
        // The fourth argument is true here and false in checkPeers prefetch requests. The fifth
        // matches the side the peer is attached to.
        if (forwardPeer != null) {
            syn.attachLeft(forwardPeer)
            forwardPeer.sendRequest(segId, sn, level, true, false)
        }
        if (reversePeer != null) {
            syn.attachRight(reversePeer)
            reversePeer.sendRequest(segId, sn, level, true, true)
        }
    }

    /**
     * Copies the cached data into the caller's segment if the cache still has it, pauses 100 ms,
     * then completes the rendezvous. If the entry is gone, the segment is completed with whatever
     * data it already had.
     */
    private fun deliverCached(segment: Segment) {
        val cached = segmentCache.getSegment(segment.segId)
        if (cached?.data != null) {
            segment.data = cached.data
        }
        try {
            Thread.sleep(100)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        Rendezvous.complete(segment.segId, segment)
    }

    /**
     * The eviction listener is detached first, so the evictions below do not reach the scheduler's
     * callbacks. Then metadata and memory are emptied, and any disk cache is closed and its
     * directory contents deleted under the cache's monitor.
     */
    private fun clearCache(segmentCache: SegmentCache) {
        segmentCache.listener = null
        segmentCache.segmentMetadata.clear()
        segmentCache.memoryCache.evictAll()
        if (segmentCache.diskEnabled && segmentCache.diskCache != null) {
            synchronized(segmentCache.diskCache!!) {
                if (segmentCache.diskCache != null) {
                    try {
                        Logger.i("removeAllSegments")
                        val cache = segmentCache.diskCache!!
                        cache.close()
                        CacheFiles.deleteContents(cache.directory)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Returns 3000 ms after a round that started no loaders. Otherwise the delay grows by 330 ms
     * per loader from 1000 ms: 1 loader gives 1000, 5 give 2320.
     */
    private fun checkDelay(): Long {
        val started = this.loadedPeers
        if (started == 0) {
            return 3000
        }
        return (started.toDouble() * 0.33 + 0.67).times(1000).toLong()
    }

    /**
     * Prefetches upcoming segments from peers. It scans forward from a start sn, and for each sn
     * that is not held locally, is announced by a peer and has no loader, it starts a SyncLoader
     * with the first eligible unpicked peer. The number of peers picked is stored in loadedPeers.
     */
    private fun checkPeers() {
        val level = ClientConfig.level
        // Nothing is done without peers, before the first load sets lastLoadedSn, or when
        // requestMap records no sn at this level.
        if (peerCount() == 0) {
            return
        }
        if (lastLoadedSn == 0L) {
            return
        }
        if (requestMap.bucketFor(level).size == 0) {
            return
        }
        // A non-seed node skips prefetching while a disk eviction happened within 30 sn of
        // currentSn, so it does not refill what it just dropped.
        if (!seedCheckEnabled && lastEvictedSn > 0 && currentSn - lastEvictedSn <= 30L) {
            return
        }
        if (AppLogger.isLoggable()) {
            Logger.d("-------check peers--------")
        }
        val peers = peerSet.available()
        if (peers.size == 0) {
            return
        }
        // Caps the loaders started per round: 1 in seed mode, 5 otherwise.
        val onceCount = if (seedCheckEnabled) 1 else 5
        // The scan starts prefetchOffset past currentSn. For currentSn 100, that is 101 in seed
        // mode and 102 otherwise.
        var sn: Long = currentSn + prefetchOffset
        // A non-seed node that has loaded up to prefetchLimitSn restarts the scan from
        // fallbackStartSn, unless the disk is full.
        if (!seedCheckEnabled && lastLoadedSn >= prefetchLimitSn) {
            if (segmentCache.diskFull) {
                return
            }
            sn = fallbackStartSn
        }
        val pickedPeers = HashSet<DcPeer>()
        var cnt = 0
        // Each round starts at most onceCount loaders, one per distinct peer, and scans at most
        // maxCheckCount sn values. In seed mode this checks currentSn+1 and +2 only.
        while (pickedPeers.size < onceCount && pickedPeers.size < peers.size && cnt < maxCheckCount) {
            if (!seedCheckEnabled && sn > prefetchLimitSn) {
                return
            }
            if (seedCheckEnabled && sn > currentSn + 2) {
                return
            }
            // already have this segment
            if (pieceFilter.hasState(sn, level)) {
                sn++
                continue
            }
            // currentSn is left to loadSegment, and an sn that already has a loader is skipped.
            if (sn != currentSn && requestMap.bucketFor(level).containsKey(sn) && !downloadMap.contains(sn, level)) {
                for (dc in peers) {
                    if (pickedPeers.contains(dc) || !dc.canSendPiece(sn, level)) {
                        continue
                    }
                    val tracker = dc.segmentTracker
                    // A peer without a tracker is skipped; an sn missing from its tracker's level
                    // map counts as COMPLETE.
                    val state = if (tracker == null) {
                        null
                    } else {
                        tracker.statesFor(level)[sn] ?: SegmentState.COMPLETE
                    }
                    if (state == null) {
                        continue
                    }

                    // A complete copy is fetched from a random side; a partial copy is fetched
                    // from the side the peer holds.
                    val isReverse =
                        if (state == SegmentState.COMPLETE) {
                            Math.random() > 0.5
                        } else {
                            state == SegmentState.PARTIAL_REVERSE
                        }

                    pickedPeers.add(dc)
                    val syn = SyncLoader(bandwidth, config, sn, level, ClientConfig.rangeSupported, this, null)
                    if (isReverse) {
                        syn.attachRight(dc)
                    } else {
                        syn.attachLeft(dc)
                    }
                    downloadMap.register(sn, level, syn)
                    Logger.i("request prefetch %d from peer %s", sn, dc.remotePeerId)
                    dc.sendRequest(null, sn, level, false, isReverse)
                    // Only one peer is used per sn; the scan then moves to the next sn.
                    break
                }
            }
            // Only sn values that are not held locally count toward maxCheckCount, because held
            // ones advance sn without incrementing cnt.
            cnt++
            sn++
        }
        this.loadedPeers = pickedPeers.size
    }

    /**
     * Wires cache events back into scheduler state. Memory eviction in seed mode, and disk
     * eviction in non-seed mode, clear the sn from pieceFilter, requestMap and segIdBySn. Storing
     * a segment wakes peer requests waiting on its sn.
     */
    private fun initCacheListener() {
        segmentCache.listener = object : SegmentCache.EvictionListener {
            // Only seed mode reacts here; its disk cache has size 0, so memory is its only store.
            override fun onMemoryEvicted(sn: Long, segId: String, level: Int) {
                if (seedCheckEnabled) {
                    pieceFilter.clear(sn, level)
                    requestMap.bucketFor(level).remove(sn)
                    segIdBySn.remove(sn)
                }
            }

            override fun onSegmentStored(segId: String, segment: Segment) {
                Logger.i("cacheManager onSegmentAdded ${segment.sn}")

                val sn = segment.sn

                // wake up peer requests waiting for this segment
                synchronized(this@SegmentScheduler) {
                    // The lock is removed and its waiters woken while holding the scheduler's
                    // monitor, which getWaitLock also holds.
                    if (waitLocks.containsKey(sn)) {
                        val obj = waitLocks[sn]!!
                        waitLocks.remove(sn)

                        synchronized(obj) {
                            (obj as Object).notifyAll()
                        }
                    }
                }
            }

            // Records lastEvictedSn in both modes. In non-seed mode, for an sn still in
            // pieceFilter, it clears the sn locally and sends every open peer a LOST event.
            // onDataChannelRequest also calls it when a cached entry vanishes.
            override fun onDiskEvicted(sn: Long, segId: String, level: Int) {
                lastEvictedSn = sn

                if (seedCheckEnabled || !pieceFilter.hasState(sn, level)) {
                    return
                }

                pieceFilter.clear(sn, level)
                requestMap.bucketFor(level).remove(sn)
                segIdBySn.remove(sn)

                val broadcastPeers = peerSet.peerList()
                for (bPeer in broadcastPeers) {
                    if (bPeer.opened) {
                        bPeer.sendJson(mapOf(
                            "event" to "LOST",
                            "sn" to sn,
                            "seg_id" to segId,
                            "level" to level
                        ))
                    }
                }
            }
        }
    }

    /**
     * Handles a piece message from a peer. For a live loader of this sn, it checks the size
     * against any size already known. On the first message, it sets up the loader's info, chunk
     * array and start time. Peers are then told this node holds the segment partially, in the
     * piece's direction.
     */
    override fun onPieceLoaded(peer: DcPeer, msg: DataChannelPieceMsg) {
        if (AppLogger.isLoggable()) {
            Logger.d("receive piece ${msg.sn} from ${peer.remotePeerId} size ${msg.dataSize}")
        }

        if (downloadMap.contains(msg.sn, msg.level)) {
            val syn = downloadMap.find(msg.sn, msg.level) as SyncLoader?
            if (syn != null && !syn.destroyed) {
                val expectedSize = syn.info.dataSize
                if (expectedSize > 0 && msg.dataSize != expectedSize) {
                    Logger.e("onPiece ${msg.level}-${msg.sn} size not match")
                    syn.listener.onSynthesizerError(syn.info, syn.segment)
                    return
                }

                if (syn.buffers == null) {
                    // attachments sizes the chunk array and must be between 1 and dataSize; for
                    // example, 1000 bytes allows at most 1000.
                    if (msg.attachments <= 0 || msg.attachments > msg.dataSize) {
                        Logger.e("onPiece ${msg.level}-${msg.sn} invalid packetCount ${msg.attachments}")
                        syn.listener.onSynthesizerError(msg, syn.segment)
                        return
                    }
                    syn.info = msg
                    // reverseOffset starts at the chunk count; with 10 chunks it is 10, and
                    // buffers gets 10 empty slots.
                    syn.reverseOffset = msg.attachments
                    syn.buffers = arrayOfNulls<ByteBuffer>(msg.attachments)
                    syn.startTime = System.currentTimeMillis()
                }
            }
        }

        // The partial state is announced even when no matching loader exists.
        notifyAllPeers(msg.sn, msg.segId, msg.level, if (msg.reverse) SegmentState.PARTIAL_REVERSE else SegmentState.PARTIAL_FORWARD)
    }

    /**
     * Drops the failed loader, and retries over http only if the player is still waiting on this
     * same segment. A failed prefetch is just dropped.
     */
    override fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, segment: HlsSegment?) {
        downloadMap.destroy(pieceMsg.sn, pieceMsg.level)
        segment?.let {
            Logger.w("onSynthesizerError sn ${it.sn}")

            if (currentSegment?.segId == it.segId) {
                loadFromHttp(it)
            }
        }
    }

    /**
     * Player entry point. It blocks until some path completes the segment or segmentWaitTimeout
     * passes, and returns null on timeout.
     */
    @Throws(InterruptedException::class)
    override fun loadSegment(segment: HlsSegment): Segment? {
        loadCount++

        val segId = segment.segId
        val sn = segment.sn
        val level = segment.level

        val rendezvous = Rendezvous()
        // Registered before any load path starts, so a completion from another thread can find it.
        Rendezvous.registry[segId] = rendezvous

        // A positive player-reported buffer is used as is; otherwise the SyncTime prediction is
        // used.
        val playerBufferedTime = fetchClockSync()
        var bufferTime = 0L
        if (playerBufferedTime > 0) {
            bufferTime = playerBufferedTime
        } else {
            val predictor = SyncTime.get()
            val elapsed = System.currentTimeMillis() - predictor.startTime
            // remain is the predicted buffer still unplayed. With bufferedDuration 8000 and 3000
            // ms elapsed, remain is 5000, giving a bufferTime of 6500. A negative remain
            // resets the predictor and leaves 0.
            val remain = predictor.endTime - elapsed
            if (remain < 0L) {
                Logger.i("HlsPredictor reset")
                predictor.startTime = System.currentTimeMillis()
                predictor.endTime = 0L
            } else {
                bufferTime = 1500 + remain
            }
        }
        Logger.i("load segment bufferTime: $bufferTime playerBufferedDuration: $playerBufferedTime")

        currentSn = segment.sn
        // sameSegment can be true only while another loadSegment call for the same segId has not
        // returned, because currentSegment is cleared on every return.
        val sameSegment = segment.segId == currentSegment?.segId
        currentSegment = segment

        if (segmentCache.hasSegment(segId)) {
            loadFromCache(segment)
        } else {
            val remainLoadTime = bufferTime - config.reservedHttpTime
            if (bufferTime >= minP2pBufferTime && !sameSegment) {
                // loadTimeout is remainLoadTime limited to maxLoadTimeout and never below 3500.
                // With bufferTime 6500 and reservedHttpTime 2000 it is 4500, assuming
                // maxLoadTimeout is at least that.
                val loadTimeout = if (remainLoadTime > config.maxLoadTimeout) {
                    config.maxLoadTimeout
                } else {
                    if (remainLoadTime >= 3500L) {
                        remainLoadTime
                    } else {
                        3500L
                    }
                }

                // An existing entry means a loader from checkPeers or an earlier call is already
                // running for this sn and level.
                if (downloadMap.contains(sn, level)) {
                    Logger.i("loadWithPrefetch $level-$sn remainLoadTime $loadTimeout")

                    val syn = synchronized(downloadMap) {
                        downloadMap.destroyers[downloadMap.key(sn, level)]
                    } as SyncLoader?
                    if (syn == null) {
                        loadWithNoPrefetch(sn, level, segId, segment, loadTimeout)
                    } else {
                        val targetPeers = TargetPeers(forwardPeer = null, reversePeer = null)
                        // When shouldWaitRemain rejects loadTimeout, a loader with both sides
                        // attached goes to loadWithLowBuffer. Otherwise a peer is sought for the
                        // side it lacks.
                        if (!syn.shouldWaitRemain(loadTimeout)) {
                            Logger.w("syn prefetch timeout at $sn")

                            if (syn.hasLeft() && syn.hasRight()) {
                                Logger.w("syn is full")
                                loadWithLowBuffer(sn, level, segId, segment, loadTimeout)
                            } else {
                                val peers = peerSet.available()

                                // Complete peers first, then peers holding the missing direction
                                val list = filterPeers(peers, SegmentState.COMPLETE, sn, level) as MutableList<DcPeer>

                                // A loader with a right peer needs a forward peer, taken from
                                // complete peers first and then from partial-forward ones. The
                                // other case mirrors this with partial-reverse peers.
                                val hasPeer = if (syn.hasRight()) {
                                    list.addAll(filterPeers(peers, SegmentState.PARTIAL_FORWARD, sn, level))
                                    if (list.isNotEmpty()) {
                                        targetPeers.forwardPeer = list.first()
                                        true
                                    } else {
                                        false
                                    }
                                } else {
                                    list.addAll(filterPeers(peers, SegmentState.PARTIAL_REVERSE, sn, level))
                                    if (list.isNotEmpty()) {
                                        targetPeers.reversePeer = list.first()
                                        true
                                    } else {
                                        false
                                    }
                                }

                                if (!hasPeer) {
                                    // With no extra peer, the existing loader is kept and its
                                    // timeout is re-armed via loadWithPrefetch, but only when
                                    // rangeSupported is set and loadTimeout exceeds minP2pBufferTime.
                                    // Otherwise the segment goes to http.
                                    if (!ClientConfig.rangeSupported || loadTimeout <= minP2pBufferTime) {
                                        loadWithLowBuffer(sn, level, segId, segment, loadTimeout)
                                    } else {
                                        loadWithPrefetch(
                                            sn,
                                            level,
                                            segId,
                                            segment,
                                            targetPeers,
                                            loadTimeout
                                        )
                                    }
                                } else {
                                    loadWithPrefetch(
                                        sn,
                                        level,
                                        segId,
                                        segment,
                                        targetPeers,
                                        loadTimeout
                                    )
                                }
                            }
                        } else {
                            // Re-arms the existing loader with the new deadline. Both target peers
                            // are null, so no peer is added.
                            Logger.i("prefetch $sn wait for remain")
                            loadWithPrefetch(
                                sn,
                                level,
                                segId,
                                segment,
                                targetPeers,
                                loadTimeout
                            )
                        }
                    }
                } else {
                    loadWithNoPrefetch(sn, level, segId, segment, loadTimeout)
                }
            } else {
                // Below minP2pBufferTime of buffer, or on a repeat request, the low-buffer budget is
                // capped at 2500 ms.
                val timeout = if (remainLoadTime > 2500L) 2500L else remainLoadTime
                loadWithLowBuffer(sn, level, segId, segment, timeout)
            }
        }
        // The call waits at most segmentWaitTimeout; a completion from any path signals the
        // condition.
        val timeout = config.segmentWaitTimeout
        // A completion that landed before this point has already set the value under the lock.
        rendezvous.lock.withLock {
            if (rendezvous.value == null) rendezvous.condition.await(timeout, TimeUnit.MILLISECONDS)
        }

        // currentSegment is cleared on every return, including a timeout, so later callbacks see
        // no active player request.
        return rendezvous.value.also {
            if (it != null) {
                Logger.i("load segment ret sn $sn size ${it.length}")
            } else {
                Logger.w("load segment $sn ret is null")
            }
            currentSegment = null
        }
    }

    /**
     * Detaches the peer from a live loader for this sn, clears its tracker entry, releases one
     * requestMap reference and marks the peer as no longer downloading.
     */
    override fun onPieceNotFound(peer: DcPeer, segId: String?, sn: Long, level: Int) {
        Logger.i("piece %d not found", sn)

        val contains = synchronized(downloadMap) {
            downloadMap.destroyers.containsKey(downloadMap.key(sn, level))
        }
        if (contains) {
            val syn = synchronized(downloadMap) {
                downloadMap.destroyers[downloadMap.key(sn, level)]
            } as SyncLoader?
            if (syn != null && !syn.destroyed) {
                syn.detach(peer)
            }
        }

        peer.segmentTracker?.clear(sn, level)
        requestMap.release(sn, level)
        peer.downloading = false
    }

    /**
     * For each sn the dropped peer had announced that this node does not hold, releases requestMap
     * once. This mirrors the acquire done in addPeer and onPeerHave.
     */
    override fun dropPeer(peer: DcPeer) {
        super.dropPeer(peer)
        val tracker = peer.segmentTracker
        if (tracker != null) {
            tracker.snapshot().forEach { (level, segArray) ->
                segArray.forEach { sn ->
                    if (!pieceFilter.hasState(sn, level)) requestMap.release(sn, level)
                }
            }
        }
    }

    /**
     * field maps each level to the sn values the new peer holds; each sn not held locally is
     * acquired in requestMap.
     */
    override fun addPeer(peer: DcPeer, field: Map<Int, Array<Long>>) {
        super.addPeer(peer, field)
        field.forEach { (level, segArray) ->
            segArray.forEach { sn ->
                if (!pieceFilter.hasState(sn, level)) {
                    requestMap.acquire(sn, level)
                }
            }
        }
    }

    /**
     * Sends this node's pieceFilter snapshot, its peer count and whether it is on mobile data.
     * requestTime is stamped only when this side initiated the connection.
     */
    override fun sendMetaData(peer: DcPeer) {
        if (AppLogger.isLoggable()) {
            Logger.d("sendMetaData to ${peer.remotePeerId}")
        }
        val field = pieceFilter.snapshot()
        val peersCnt = peerCount()
        if (peer.initiator) {
            peer.requestTime = System.currentTimeMillis()
        }
        val mobile = !peer.config.isWifi
        peer.sendJson(mapOf(
            "event" to "METADATA",
            "field" to field,
            "platform" to "ANDROID",
            "channel" to peer.channel,
            "version" to PROTOCOL_VERSION,
            "sequential" to true, // sequential download to synthesizer
            "peers" to peersCnt,
            "mobile" to mobile
        ))
    }

    companion object {
        const val PROTOCOL_VERSION = "3.1.9"
    }

    /**
     * Seed mode scans only currentSn+1 and +2 and starts no timer. Non-seed mode scans up to 150
     * sn between ClientConfig.startSn and endSn and posts checkPeersTask, whose first delay is
     * 3000 ms because loadedPeers is still 0.
     */
    init {
        if (seedCheckEnabled) {
            maxCheckCount = 2
            prefetchOffset = 1
        } else {
            maxCheckCount = 150
            prefetchOffset = 2
            prefetchLimitSn = ClientConfig.endSn
            fallbackStartSn = ClientConfig.startSn
            mainHandler.postDelayed(checkPeersTask, checkDelay())
        }

        var diskCacheSize = config.diskCacheSize
        // Seed mode keeps segments in memory only, with its disk cache size forced to 0.
        if (seedCheckEnabled) {
            diskCacheSize = 0L
        }
        val memCount = config.memoryCacheCount
        if (AppLogger.isLoggable()) {
            Logger.d("scheduler cacheDir: ${ClientConfig.cacheDir}")
        }
        segmentCache = SegmentCache(memCount, diskCacheSize, ClientConfig.cacheDir)

        // The listener is installed only after segmentCache has been built.
        initCacheListener()
    }
}
