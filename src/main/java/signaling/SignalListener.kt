/*
 * Callbacks for a signalling channel opening, each incoming JSON message, and closing.
 */
package signaling

import com.google.gson.JsonObject

interface SignalListener {
    fun onOpen()
    fun onMessage(msg: JsonObject, channelName: String?)
    fun onClose()
}
