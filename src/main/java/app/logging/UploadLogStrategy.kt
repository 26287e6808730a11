/*
 * Turns each log call into a record of its priority and time-stamped text, then sends it through
 * the ChannelManager as JSON. While the channel cannot send, records wait in the queue. The next
 * call that finds the channel ready drains the waiting records oldest first and sends them
 * together with its own record in one message.
 */
package app.logging

import app.cache.net.toJsonString
import websocket.ChannelManager
import com.orhanobut.logger.FormatStrategy
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue

class UploadLogStrategy(val uploader: ChannelManager) : FormatStrategy {
    /**
     * Holds at most 1000 records; once full, offer returns false and the new record is not kept.
     */
    val pendingRecords: BlockingQueue<Map<String, Any>> = ArrayBlockingQueue(1000)
    val lastTimestamp: Date = Date()
    val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.UK)

    @Synchronized
    override fun log(priority: Int, tag: String?, message: String) {
        // The Date and formatter are shared across calls, and @Synchronized stops calls from
        // overlapping on them.
        this.lastTimestamp.time = System.currentTimeMillis()
        val text = this.timeFormat.format(this.lastTimestamp) + ": " + message

        val record: MutableMap<String, Any> =
            LinkedHashMap()
        record["level"] = priority
        record["text"] = text

        if (uploader.canSend()) {
            val records: MutableList<Map<String, Any>> =
                ArrayList()
            while (!pendingRecords.isEmpty()) {
                records.add(pendingRecords.poll())
            }
            records.add(record)
            val msg: MutableMap<String, Any> =
                LinkedHashMap()
            msg["records"] = records

            uploader.send(msg.toJsonString()!!)
        } else {
            pendingRecords.offer(record)
        }
    }

}
