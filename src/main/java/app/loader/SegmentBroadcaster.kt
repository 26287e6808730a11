/*
 * Holds the pieces of one segment as they arrive over HTTP and fans them out to subscribed
 * handlers. A new subscriber first gets a replay of the stored pieces. It stays registered for
 * live pieces only while the segment is incomplete. The loader appends and forwards each piece
 * under locks and sets finished with the last piece, after which the handlers are cleared.
 */
package app.loader

import app.download.piece.Destroyer
import app.download.piece.SegmentHandler
import app.download.piece.SegmentSource
import app.stream.DataChannelPieceMsg
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

class SegmentBroadcaster(sn: Long, level: Int, segId: String, dataSize: Int)
    : Destroyer, SegmentSource {

    var handlers: MutableList<SegmentHandler> = mutableListOf()

    /**
     * A copy-on-write list lets subscribe iterate while the loader appends.
     */
    val buffers: MutableList<ByteBuffer> = CopyOnWriteArrayList()

    var pieceMsg: DataChannelPieceMsg

    init {
        // number of 64000-byte pieces needed for the segment
        val attachments =
                if(dataSize % 64000 == 0)
                    dataSize / 64000
                else
                    dataSize / 64000 + 1

        // For example, dataSize 150000 gives 150000 / 64000 = 2 with a remainder, so 3
        // attachments.
        pieceMsg = DataChannelPieceMsg(sn, segId, level, dataSize, attachments, false)
    }

    @Volatile
    var finished = false

    override fun destroy() {
        if(finished)
            return

        synchronized(handlers) {
            handlers.forEach {
                it.onAbort("aborted by httpLoader")
            }
            handlers.clear()
        }
    }

    override fun subscribe(buffered: Boolean, handler: SegmentHandler) {
        val dupBuffers = ArrayList<ByteBuffer>()
        buffers.forEach { dupBuffers.add(it.duplicate()) }

        // A handler is kept for live pieces only while fewer pieces are stored than expected;
        // otherwise the replay already holds everything.
        if(buffers.size < pieceMsg.attachments)
            synchronized(handlers) {
                handlers.add(handler)
            }

        handler.onBuffers(dupBuffers)

    }

    /**
     * Only the first handler with a matching peer id is aborted and removed, and onAbort runs
     * outside the lock.
     */
    override fun cancel(peerId: String) {
        var cancelHandler: SegmentHandler? = null
        synchronized(handlers) {
            for (handler: SegmentHandler in handlers) {
                if (handler.getRemotePeerId() == peerId) {
                    cancelHandler = handler
                    break
                }
            }
        }
        cancelHandler?.let {
            it.onAbort("aborted by cancel")
            synchronized(handlers) {
                handlers.remove(it)
            }
        }
    }

}
