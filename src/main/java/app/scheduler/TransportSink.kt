package app.scheduler

import app.download.piece.DcPeer
import app.download.piece.SegmentHandler
import app.download.piece.SegmentSource
import app.loader.SegmentBroadcaster
import app.stream.DataChannelPieceMsg
import java.nio.ByteBuffer

class TransportSink(
    val connection: DcPeer,
    val config: DataChannelPieceMsg,
    val transport: SegmentSource,
    val state: SegmentScheduler
) : SegmentHandler {

    override fun getRemotePeerId(): String = connection.remotePeerId

    /**
     * Aborting also ends the upload, and for a SegmentBroadcaster transport it re-enables the
     * scheduler.
     */
    override fun onAbort(reason: String) {
        connection.sendAbort(reason)
        connection.finishUpload()
        if (transport is SegmentBroadcaster) {
            state.httpLoadFlag = false
        }
    }

    override fun onBuffers(bufArr: List<ByteBuffer>) {
        if (bufArr.isNotEmpty()) {
            connection.writeBuffers(bufArr)
        }
        // The upload finishes only when this batch holds exactly attachments buffers; a shorter
        // batch leaves it open.
        if (bufArr.size == config.attachments) {
            connection.finishUpload()
        }
    }

    override fun onBuffer(data: ByteBuffer, last: Boolean) {
        connection.sendBuffer(data)
        if (last) {
            connection.finishUpload()
        }
    }

}
