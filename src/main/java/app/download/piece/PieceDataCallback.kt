/*
 * Hands peer-delivered piece data to a SyncLoader, dropping it if the message's sn and level
 * differ from the task's taskId and level, or if the task is destroyed. When onPieceLoaded returns
 * true and the task is not waiting, not continued, has a positive deadline and can split its
 * remainder, it cancels the task timer and calls sync(false, false).
 */
package app.download.piece

import app.stream.DataChannelPieceMsg
import app.stream.SyncLoader
import com.orhanobut.logger.Logger
import java.nio.ByteBuffer

class PieceDataCallback(private val task: SyncLoader, private val peer: DcPeer) :
    (ByteBuffer, Int, DataChannelPieceMsg) -> Unit {
    override fun invoke(data: ByteBuffer, dataSn: Int, pieceMsg: DataChannelPieceMsg) =
        onPieceData(data, dataSn, pieceMsg)

    fun onPieceData(
        data: ByteBuffer, dataSn: Int, pieceMsg: DataChannelPieceMsg
    ) {
        // A message for level 2 reaching a level-1 task is logged and dropped.
        if (pieceMsg.sn != task.taskId || pieceMsg.level != task.level) {
            Logger.e(
                "pieceDataCallback ${pieceMsg.level}-${pieceMsg.sn} not match ${task.level}-${task.taskId} dataSn $dataSn"
            )
            return
        }

        if (task.destroyed) {
            return
        }

        if (task.onPieceLoaded(pieceMsg.reverse, dataSn, data, true)) {
            // Remaining pieces can be fetched over HTTP instead of waiting on peers
            if (!task.waitingRemain && !task.continued && task.deadline > 0 && task.canSplitRemain()) {
                Logger.w("should switch to http")
                task.timer.cancel()
                task.sync(false, false)
            }
        }
    }
}
