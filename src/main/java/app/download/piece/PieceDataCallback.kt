package app.download.piece

import app.download.function.PieceDataFunction
import app.stream.DataChannelPieceMsg
import app.stream.SyncLoader
import com.orhanobut.logger.j_2
import java.nio.ByteBuffer

class PieceDataCallback(private val task: SyncLoader, private val listener: DcPeer) :
    PieceDataFunction {
    override fun invoke(data: ByteBuffer, dataSn: Int, pieceMsg: DataChannelPieceMsg) =
        onPieceData(data, dataSn, pieceMsg)

    fun onPieceData(
        data: ByteBuffer, dataSn: Int, pieceMsg: DataChannelPieceMsg
    ) {
        // Pieces whose sn or level differ from this task's taskId and level are logged and
        // dropped, so misrouted data never reaches this task.
        if (pieceMsg.sn != task.taskId || pieceMsg.level != task.level) {
            j_2.e(
                "pieceDataCallback ${pieceMsg.level}-${pieceMsg.sn} not match ${task.level}-${task.taskId} dataSn $dataSn"
            )
            return
        }

        // Pieces arriving after the task is destroyed are ignored.
        if (task.isDestroyed) {
            return
        }

        if (task.onPieceLoaded(pieceMsg.reverse, dataSn, data, true)) {
            // Remaining pieces can be fetched over HTTP instead of waiting on peers
            if (!task.isWaitingRemain && !task.continued && task.waitStart > 0 && task.canSplitRemain()) {
                j_2.m("should switch to http")
                task.timer.cancel()
                task.sync(false, false)
            }
        }
    }
}
