/*
 * Callbacks raised by one peer connection and its data channel: local signals to forward, state
 * changes keyed by channel id, binary data, and JSON through two callbacks, onEvent and onJson.
 */
package app.download.piece

import com.google.gson.JsonObject
import java.nio.ByteBuffer

/**
 * Events of one DataChannelPeer: local signals to relay, channel state, binary chunks and JSON
 * events.
 */
interface PeerChannelListener {
    fun onSignal(data: JsonObject)
    fun onOpened(channelId: String)
    fun onDisconnected(channelId: String)
    fun onFailed(channelId: String)
    fun onClosed(channelId: String)
    fun onData(data: ByteBuffer)
    fun onEvent(msg: JsonObject)
    fun onJson(json: JsonObject)
}
