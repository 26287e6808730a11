/*
 * Describes one segment piece sent over a data channel, with a readable toString for logging.
 */
package app.stream

data class DataChannelPieceMsg(
    val sn: Long,
    val segId: String,
    val level: Int,
    val dataSize: Int,
    val attachments: Int,
    val reverse: Boolean
) {
    override fun toString(): String {
        return "DataChannelPieceMsg(SN=$sn, segId=$segId, level=$level, dataSize=$dataSize, attachments=$attachments, reverse=$reverse)"
    }
}
