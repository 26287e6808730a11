/*
 * Combines up to two WebSocketSignal channels, main and backup, behind one ReportTask. A channel
 * is built only for a non-null URL, and the events of both channels are merged into one
 * SignalListener. The merged onOpen fires once when the first channel opens, and the merged
 * onClose fires once both are down, with openNotified tracking which state was last reported. A
 * send goes to a matching named channel if there is one, otherwise to main if it is open, then to
 * backup. Reconnecting starts main at once and backup after a delay on a one-shot Timer.
 */
package signal

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import signaling.ReportTask
import signaling.SignalListener
import java.util.Timer
import java.util.TimerTask

class FallbackSignal(mainUrl: String?, backupUrl:String?) :
    ReportTask {

    /**
     * Either channel is null when its URL was null, and destroy sets both to null.
     */
    private var mainSignal: ReportTask? = null
    private var backupSignal: ReportTask? = null

    private var listener: SignalListener? = null

    @Volatile
    private var openNotified = false

    @Volatile
    private var destroyed: Boolean = false
    init {
        mainSignal = createChannel(mainUrl, "main")
        backupSignal = createChannel(backupUrl, "backup")
    }

    override fun destroy() {
        // The listener is cleared first, so the close below reports no onClose.
        listener = null
        close()
        mainSignal = null
        backupSignal = null
        destroyed = true
    }

    override fun sendReject(remotePeerId: String, reason: String?, isFatal: Boolean, channelName:String?) {
        // A channel named by channelName ("main" or "backup", case-insensitive) is used even if it
        // is not open. Otherwise main is preferred over backup.
        if (channelName != null) {
            val channel = findChannel(channelName)
            if (channel != null) {
                channel.sendReject(remotePeerId, reason, isFatal, null)
                return
            }
        }
        if (isMainOpen())  mainSignal!!.sendReject(remotePeerId, reason, isFatal, null)
        else if (isBackupOpen()) backupSignal!!.sendReject(remotePeerId, reason, isFatal, null)
        else Logger.w("no signal available, send signal failed")
    }

    override fun isClosed(): Boolean {
        return !isOpen()
    }

    override fun close() {
        mainSignal?.close()
        backupSignal?.close()

        // Unlike the channel callback, this notifies the listener even if openNotified was already
        // false, as long as neither channel is open.
        if (!isOpen()) {
            openNotified = false
            listener?.onClose()
        }
    }

    override fun reconnectIfNeeded() {
        mainSignal?.reconnectIfNeeded()
        backupSignal?.reconnectIfNeeded()
    }

    override fun setListener(listener: SignalListener?) {
        this.listener = listener
    }

    override fun sendSignal(remotePeerId: String, data: JsonObject, channelName:String?) {
        if (channelName != null) {
            val channel = findChannel(channelName)
            if (channel != null) {
                channel.sendSignal(remotePeerId, data, null)
                return
            }
        }
        if (isMainOpen()) mainSignal!!.sendSignal(remotePeerId, data, null)
        else if (isBackupOpen()) backupSignal!!.sendSignal(remotePeerId, data, null)
        else Logger.w("no signal available, send signal failed")
    }

    private fun isMainOpen() : Boolean = mainSignal?.isOpen() ?: false

    override fun isBackupOpen() : Boolean = backupSignal?.isOpen() ?: false

    override val name: String
        get() = ""

    override fun reconnect() {
        mainSignal?.reconnect()
        // the backup channel reconnects 900 ms after the main one
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                // One run per Timer, so its thread ends once the task has run.
                timer.cancel()
                if (destroyed) return
                backupSignal?.reconnect()
            }
        }
        timer.schedule(task, 900L)
    }

    private fun findChannel(channelName: String): ReportTask? {
        return when {
            // A missing channel gives null.equals(channelName), which is false for a non-null
            // channelName.
            mainSignal?.name.equals(channelName, true) -> mainSignal
            backupSignal?.name.equals(channelName, true) -> backupSignal
            else -> null
        }
    }

    override fun isOpen() : Boolean {
        return isMainOpen() || isBackupOpen()
    }

    private fun createChannel(url: String?,
                              channelName: String): ReportTask? {
        if (url == null) return null
        // Each channel pings every 230 seconds, and the name given here is what findChannel
        // matches.
        return  WebSocketSignal (url, 230, channelName).also {
            it.setListener(object: SignalListener {
                override fun onOpen() {
                    // If backup opens after main, this check keeps the listener from seeing a
                    // second onOpen.
                    if (!openNotified) {
                        openNotified = true
                        listener?.onOpen()
                    }
                }

                override fun onMessage(
                    msg: JsonObject,
                    channelName: String?) {
                    // Messages from either channel are forwarded with that channel's own name, so
                    // sendSignal and sendReject can route back to it through channelName.
                    listener?.onMessage(msg, channelName)
                }

                override fun onClose() {
                    // Example: main closes while backup is open, so isOpen() is still true and
                    // nothing is reported. When backup then closes too, onClose fires once.
                    if (openNotified && !isOpen()) {
                        openNotified = false
                        listener?.onClose()
                    }
                }
            })
        }
    }

}
