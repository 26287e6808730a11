package app.scheduler

import app.download.piece.DcPeer
import app.download.piece.Sink
import app.download.piece.Transport
import app.loader.SegmentBroadcaster
import app.stream.PieceInfo
import java.nio.ByteBuffer

class TransportSink(
    val connection: DcPeer,
    val config: PieceInfo,
    val transport: Transport,
    val state: SegmentScheduler
) : Sink {

    override fun getRemotePeerId(): String = connection.remotePeerId

    /**
     * Aborting also ends the upload, and for a SegmentBroadcaster transport it re-enables the
     * scheduler.
     */
    override fun onAbort(reason: String) {
        connection.sendAbort(reason)
        connection.finishUpload()
        if (transport is SegmentBroadcaster) {
            state.disabled = false
        }
    }

    override fun onBuffers(bufArr: List<ByteBuffer>) {
        if (bufArr.isNotEmpty()) {
            connection.writeBuffers(bufArr)
        }
        // The upload finishes only when this batch holds exactly bufferCount buffers; a shorter
        // batch leaves it open.
        if (bufArr.size == config.bufferCount) {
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
