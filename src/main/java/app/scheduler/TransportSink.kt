package app.scheduler

import app.download.piece.DcPeer
import app.download.piece.SegmentHandler
import app.download.piece.SegmentSource
import app.loader.SegmentBroadcaster
import app.stream.DataChannelPieceMsg
import java.nio.ByteBuffer

class TransportSink(
    val peer: DcPeer,
    val pieceMsg: DataChannelPieceMsg,
    val source: SegmentSource,
    val scheduler: SegmentScheduler
) : SegmentHandler {

    override fun getRemotePeerId(): String = peer.remotePeerId

    /**
     * Aborting also ends the upload, and for a SegmentBroadcaster source it stops later http loads
     * from using a progress listener.
     */
    override fun onAbort(reason: String) {
        peer.sendAbort(reason)
        peer.finishUpload()
        if (source is SegmentBroadcaster) {
            scheduler.useProgressListener = false
        }
    }

    override fun onBuffers(bufArr: List<ByteBuffer>) {
        if (bufArr.isNotEmpty()) {
            peer.writeBuffers(bufArr)
        }
        // The upload finishes only when this batch holds exactly attachments buffers; a shorter
        // batch leaves it open.
        if (bufArr.size == pieceMsg.attachments) {
            peer.finishUpload()
        }
    }

    override fun onBuffer(data: ByteBuffer, last: Boolean) {
        peer.sendBuffer(data)
        if (last) {
            peer.finishUpload()
        }
    }

}
