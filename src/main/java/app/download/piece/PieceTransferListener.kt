/*
 * Per-peer piece traffic reported to the scheduler: the remote's requests and cancels, finished
 * uploads, received pieces, aborts and errors, and the remote's announcements of segments it has
 * or has lost. Segments are named by sequence number and level, and in several calls segId may be
 * null.
 */
package app.download.piece

import app.stream.DataChannelPieceMsg

/**
 * What a DcPeer reports to the scheduler about requests, pieces and announcements.
 */
interface PieceTransferListener {
    fun onDataChannelRequest(peer: DcPeer, segId: String?, sn: Long, level: Int, urgent: Boolean, isReverse: Boolean)
    fun onUploaded(peer: DcPeer, segId: String, sn: Long, level: Int, uploadedBytes: Int, speed: Int)
    fun onDataChannelCancel(peer: DcPeer, segId: String, sn: Long, level: Int)
    fun onPieceLoaded(peer: DcPeer, msg: DataChannelPieceMsg)
    fun onDownloadAborted(peer: DcPeer, sn: Long, segId: String, level: Int, reason: String?)
    fun onPeerHave(peer: DcPeer, sn: Long, segId: String?, level: Int, reverse: Boolean, complete: Boolean)
    fun onSegmentLost(peer: DcPeer, sn: Long, segId: String?, level: Int)
    fun onPieceNotFound(peer: DcPeer, segId: String?, sn: Long, level: Int)
    fun onPeerAborted(peer: DcPeer)
    fun onDataChannelError(peer: DcPeer, segId: String?, sn: Long, level: Int)
}
