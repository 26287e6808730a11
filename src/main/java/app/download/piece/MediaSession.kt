/*
 * ChannelClient reads the download and upload counters for each stats report and, once the tracker
 * accepts it, lowers them by the amounts sent. It adds a peer when the peer's metadata arrives,
 * drops it when the peer closes or fails, and sends metadata to newly opened peers.
 */
package app.download.piece

import app.cache.TimestampedData
import hls.segment.HlsSegment
import hls.segment.Segment

/**
 * The scheduler as the proxy and the channel client see it.
 */
interface MediaSession {
    fun getDownloadKb(): Int
    fun getUploadKb(): Int
    fun getPendingKb(): Int
    fun getCachedKb(): Int
    fun getPeers(): List<DcPeer>
    fun peerCount(): Int
    fun getCurrentSn(): Long
    fun findPlaylist(url: String): TimestampedData?
    fun destroy()
    fun broadcastPlaylist(playlistUrl: String, data: String, seq: Long)
    fun dropPeer(peer: DcPeer)
    /**
     * The reduce methods subtract a reported amount instead of resetting, so traffic counted while
     * a report was in flight is kept.
     */
    fun reduceUploadKb(kb: Int)
    fun reduceDownloadKb(kb: Int)
    fun reducePendingKb(kb: Int)
    fun reduceCachedKb(kb: Int)
    fun getStalePeers(): List<DcPeer>
    fun requestPeersFromPeers()
    fun getListener(): P2pListener?
    fun setListener(listener: P2pListener?)
    fun addPeer(peer: DcPeer, field: Map<Int, Array<Long>>)
    fun loadSegment(segment: HlsSegment): Segment?
    fun sendMetaData(peer: DcPeer)
}
