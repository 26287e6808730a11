package app.download.piece

import java.nio.ByteBuffer

/**
 * Receives the pieces of a segment relayed to one remote peer.
 */
interface SegmentHandler {
    fun getRemotePeerId(): String
    fun onAbort(reason: String)
    fun onBuffers(bufArr: List<ByteBuffer>)
    fun onBuffer(data: ByteBuffer, last: Boolean)
}
