/*
 * Wraps one ChannelManager WebSocket as a signaling channel under a given name. The constructor
 * builds an OkHttp client with the given ping interval and connection retry, plus an
 * auto-reconnecting socket with a randomized base interval. It also sets a socket listener that
 * parses text frames as JSON, handles the close and ver actions itself and forwards the rest to
 * the SignalListener. Outgoing messages are JSON maps carrying an action and a to_peer_id, and
 * reads of socket.state are made under the socket's lock.
 */
package signal

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import app.p2p.core.EngineException
import app.p2p.core.EventDispatcher
import app.p2p.core.HttpClientFactory
import app.logging.AppLogger
import okhttp3.Response
import okio.ByteString
import app.p2p.ChannelClient
import signaling.ReportTask
import signaling.SignalListener
import app.cache.net.stackTraceToString
import app.cache.net.getInt
import app.cache.net.getString
import app.cache.net.parseJsonObject
import app.cache.net.toJsonString
import websocket.ChannelManager
import websocket.WebSocketListener
import java.net.SocketException
import java.util.concurrent.TimeUnit

class WebSocketSignal (
    addr: String,
    pingIntervalSeconds: Int,
    override val name: String) :
    ReportTask {

    private val socket: ChannelManager
    /**
     * Set after the first non-socket failure is dispatched, so later failures on this instance
     * only log and notify.
     */
    private var errorReported = false
    private var listener : SignalListener? = null
    init {
        if (AppLogger.isLoggable()) Logger.d("websocket %s addr：%s", name, addr)
        // reconnect interval is randomized between 15 and 59 seconds
        val baseReconnectInterval = 15
        // Example: rnd 30.7 gives 45.7, which is truncated to 45 and passed as 45000 ms. rnd stays
        // in [0, 45), so the sum stays below 60.
        val rnd = Math.random() * 45
        // newBuilder gives a derived client, so the ping and retry settings here do not change the
        // shared client.
        val client = HttpClientFactory.getClient().newBuilder().let {
            builder ->
            builder.pingInterval(pingIntervalSeconds.toLong(), TimeUnit.SECONDS)
            builder.retryOnConnectionFailure(true)
            builder.build()
        }
        // appContext must be set before any channel is built, or the !! throws.
        socket = ChannelManager.Builder(ChannelClient.appContext!!)
            .url(addr)
            .autoReconnect(true)
            .reconnectInterval((baseReconnectInterval + rnd).toInt() * 1000)
            .backoffMultiplier(1.3)
            .client(client)
            .build()

        socket.setListener(object: WebSocketListener {
            override fun onReconnect() {
                Logger.i("signal %s reconnect", name)
            }

            override fun onClosed(code: Int, reason: String) {
                Logger.i("signal %s connection closed, code:%d, reason:%s",
                    name, code, reason)
                listener?.onClose()
            }

            override fun onMessage(text: String) {
                if (AppLogger.isLoggable()) Logger.d("signal %s onMessage %s", name, text)
                try {
                    val msg : JsonObject = text.parseJsonObject()
                    // Frames whose JSON has no action are ignored.
                    val action = msg.getString("action") ?: return

                    if (action == "close") {
                        // A close action sent by the server closes this socket from the client
                        // side.
                        close()
                        Logger.w("server close signal %s reason %s", name, msg.getString("reason"))
                    } else if (action == "ver") {
                        val ver = msg.getInt("ver")
                    } else {
                        // The channel's own name is passed, so the receiver can tell which channel
                        // the message came from.
                        listener?.onMessage(msg, name)
                    }
                } catch (e: Exception) {
                    Logger.e(e.stackTraceToString())
                }
            }

            override fun onBytes(bytes: ByteString) {
            }

            override fun onFailure(t: Throwable) {
                // Socket exceptions are dropped entirely, with no log, no onClose and no
                // dispatched error.
                if (t is SocketException) return
                Logger.e("signal %s connection failed, reason: %s", name, t.message)
                // onClose is sent on every other failure, before the once-only error dispatch.
                listener?.onClose()
                if (errorReported) return

                EventDispatcher.get()
                    .dispatchP2pError(EngineException(t))
                errorReported = true
            }

            override fun onOpen(response: Response) {
                Logger.i("signal %s connection opened", name)
                listener?.onOpen()
            }
        })
    }

    override fun destroy() {
        // The listener is cleared first, so a later onClosed from the socket does not reach it.
        this.listener = null
        close()
    }

    override fun sendReject(remotePeerId: String, reason: String?, isFatal: Boolean, channelName:String?) {
        // fatal is sent only when true, and reason only when non-null. channelName is not used.
        send(mutableMapOf<String, Any>("action" to "reject", "to_peer_id" to remotePeerId).also { params ->
            if (isFatal) params["fatal"] = isFatal
            reason?.let { params["reason"] = it }
        })
    }

    override fun isClosed(): Boolean {
        // State -1 counts as closed and isOpen treats 1 as open, while reconnectIfNeeded also
        // leaves state 0 alone.
        synchronized(socket) {
            return socket.state == -1
        }
    }

    override fun isBackupOpen(): Boolean = false

    override fun close() {
        if (isClosed()) return
        socket.close()
    }

    override fun reconnectIfNeeded() {
        synchronized(socket) {
            // Only a state other than 1 and 0 leads to reconnect. The two checks take the lock
            // separately, so the state can change between them.
            if (socket.state == 1) return
        }
        synchronized(socket) {
            if (socket.state == 0) return
        }
        socket.reconnect()
    }

    override fun setListener(listener : SignalListener?) {
        this.listener = listener
    }

    override fun sendSignal(remotePeerId: String, data: JsonObject, channelName:String?) {
        send(mapOf("to_peer_id" to remotePeerId, "action" to "signal", "data" to data))
    }

    fun send(map: Map<String, Any>) {
        // When the socket cannot send, this method drops the message without a log.
        if (!socket.canSend()) return
        socket.send(map.toJsonString()!!)
    }

    override fun reconnect() {
        socket.reconnect()
    }

    override fun isOpen(): Boolean {
        synchronized(socket) {
            return socket.state == 1
        }
    }
}
