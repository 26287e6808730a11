/*
 * reconnect opens a socket whose callbacks run on OkHttp's threads, and every callback first
 * checks that its socket is still the current ws, so a replaced socket stays silent. A close or a
 * failure goes through onDown, which marks the state closed, tells the listener and, when allowed,
 * hands off to scheduleReconnect. That queues a TimerTask whose run calls onReconnect and then
 * reconnect. ws, retry, delay and closedLocally change only under this object's monitor; listener
 * calls happen outside it.
 */
package websocket

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.ByteString
import java.util.Timer
import java.util.TimerTask

/**
 * One WebSocket that reconnects by itself after a failure or a remote close, waiting
 * reconnectInterval ms and then backoffMultiplier times longer after each try. A local close()
 * never reconnects. build() does not connect; reconnect() does.
 *
 * state: -1 closed (initial), 0 connecting, 1 open, 2 waiting for a reconnect. It is set, under
 * this object's monitor, before the listener hears of the change.
 */
class ChannelManager private constructor(
    private val url: String,
    private val autoReconnect: Boolean,
    private val reconnectInterval: Int,
    private val backoffMultiplier: Double,
    private val client: OkHttpClient
) {
    @Volatile
    var state: Int = -1
        private set
    /**
     * The only socket whose callbacks count; close leaves it set, so its final onClosed still
     * arrives.
     */
    private var ws: okhttp3.WebSocket? = null
    @Volatile
    private var listener: WebSocketListener? = null
    /**
     * The wait before the next retry: for example, an interval of 1000 and a multiplier of 2 give
     * 1000, 2000, then 4000 ms, until an open resets it.
     */
    private var delay = reconnectInterval.toLong()
    /**
     * The pending retry; cancelling or replacing it makes the queued task's own check fail.
     */
    private var retry: TimerTask? = null
    private var closedLocally = false

    fun setListener(l: WebSocketListener?) {
        listener = l
    }

    fun canSend(): Boolean = state == 1 && ws != null

    fun send(text: String): Boolean = ws?.send(text) ?: false

    /** Drops the current socket and any pending retry, then connects. */
    fun reconnect() {
        synchronized(this) {
            retry?.cancel()
            retry = null
            // Cancelling the old socket and replacing ws makes its late callbacks fail the
            // identity checks.
            ws?.cancel()
            closedLocally = false
            state = 0
            // ws is assigned under the monitor, so an onOpen for this socket waits until ws
            // already refers to it.
            ws = client.newWebSocket(Request.Builder().url(url).build(), Callback())
        }
    }

    fun close() {
        val socket: okhttp3.WebSocket?
        synchronized(this) {
            retry?.cancel()
            retry = null
            closedLocally = true
            state = -1
            socket = ws
        }
        // The close handshake is sent outside the monitor; onDown later sees closedLocally and
        // does not retry.
        socket?.close(1000, "close")
    }

    private fun isCurrent(webSocket: okhttp3.WebSocket): Boolean = synchronized(this) { webSocket === ws }

    private fun onDown(webSocket: okhttp3.WebSocket, notify: (WebSocketListener) -> Unit) {
        val again: Boolean
        synchronized(this) {
            if (webSocket !== ws) return
            state = -1
            again = autoReconnect && !closedLocally
        }
        // The listener runs without the monitor held; if it calls reconnect() or close(),
        // scheduleReconnect sees that and queues nothing.
        listener?.let(notify)
        if (again) scheduleReconnect(webSocket)
    }

    private fun scheduleReconnect(webSocket: okhttp3.WebSocket) {
        synchronized(this) {
            // a reconnect() or close() since the drop wins
            if (webSocket !== ws || closedLocally || state != -1) return
            state = 2
            val task = object : TimerTask() {
                override fun run() {
                    synchronized(this@ChannelManager) {
                        // TimerTask.cancel cannot stop a run already under way, so a task
                        // cancelled or replaced in the meantime exits here.
                        if (retry !== this) return
                        retry = null
                    }
                    listener?.onReconnect()
                    reconnect()
                }
            }
            retry = task
            timer.schedule(task, delay)
            // The delay grows only after scheduling, so the first wait is reconnectInterval; the
            // default multiplier of 1.0 keeps it constant.
            delay = (delay * backoffMultiplier).toLong()
        }
    }

    private inner class Callback : okhttp3.WebSocketListener() {
        override fun onOpen(webSocket: okhttp3.WebSocket, response: Response) {
            synchronized(this@ChannelManager) {
                if (webSocket !== ws) return
                state = 1
                delay = reconnectInterval.toLong()
            }
            listener?.onOpen(response)
        }

        override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
            if (isCurrent(webSocket)) listener?.onMessage(text)
        }

        override fun onMessage(webSocket: okhttp3.WebSocket, bytes: ByteString) {
            if (isCurrent(webSocket)) listener?.onBytes(bytes)
        }

        override fun onClosing(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
            // Answering the remote close with its own code completes the handshake, which leads
            // OkHttp to call onClosed.
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
            onDown(webSocket) { it.onClosed(code, reason) }
        }

        override fun onFailure(webSocket: okhttp3.WebSocket, t: Throwable, response: Response?) {
            onDown(webSocket) { it.onFailure(t) }
        }
    }

    class Builder(context: Context) {
        private var url: String = ""
        private var autoReconnect = false
        private var reconnectInterval = 1000
        private var backoffMultiplier = 1.0
        private var client: OkHttpClient? = null

        fun url(url: String): Builder = apply { this.url = url }
        fun autoReconnect(autoReconnect: Boolean): Builder = apply { this.autoReconnect = autoReconnect }
        fun reconnectInterval(ms: Int): Builder = apply { this.reconnectInterval = ms }
        fun backoffMultiplier(multiplier: Double): Builder = apply { this.backoffMultiplier = multiplier }
        fun client(client: OkHttpClient): Builder = apply { this.client = client }

        fun build(): ChannelManager =
            ChannelManager(url, autoReconnect, reconnectInterval, backoffMultiplier, client ?: OkHttpClient())
    }

    companion object {
        /**
         * One daemon timer thread serves all instances, so retries run one at a time and never
         * keep the JVM from exiting.
         */
        private val timer = Timer("websocket-reconnect", true)
    }
}
