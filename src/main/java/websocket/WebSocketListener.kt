/*
 * ChannelManager forwards these from its current socket only; onReconnect fires just before each
 * automatic retry connects.
 */
package websocket

import okhttp3.Response
import okio.ByteString

interface WebSocketListener {
    fun onOpen(response: Response)
    fun onMessage(text: String)
    fun onBytes(bytes: ByteString)
    fun onReconnect()
    fun onClosed(code: Int, reason: String)
    fun onFailure(t: Throwable)
}
