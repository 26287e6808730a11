/*
 * Outgoing signals and rejects go through this interface, addressed by remote peer id; opens,
 * incoming messages and closes come back through the SignalListener given to setListener.
 */
package signaling

import com.google.gson.JsonObject

/**
 * A signalling channel: sends signals and rejects to peers by id.
 */
interface ReportTask {
    val name: String
    fun setListener(listener: SignalListener?)
    fun sendSignal(remotePeerId: String, data: JsonObject, channelName: String?)
    fun sendReject(remotePeerId: String, reason: String?, isFatal: Boolean, channelName: String?)
    fun isOpen(): Boolean
    fun isClosed(): Boolean
    fun isBackupOpen(): Boolean
    fun reconnect()
    fun reconnectIfNeeded()
    fun close()
    fun destroy()
}
