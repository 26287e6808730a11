/*
 * Runs a ChannelManager against a real NanoWSD echo server on loopback under Robolectric. Every
 * listener callback becomes a string in a blocking queue, so the test thread can wait for events
 * in the order they arrive. The test expects that build() does not connect and that reconnect()
 * opens the socket so a message round-trips. It then expects a server-side drop to be reported as
 * closed and followed by a reconnect, while a local close() is reported once and brings no new
 * connection. Counting the sockets the server has opened confirms how many connections the client
 * really made.
 */
package websocket

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import okhttp3.OkHttpClient
import okhttp3.Response
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChannelManagerTest {
    /** A WebSocket server on 127.0.0.1 that the test can make drop its clients. */
    private class Server : NanoWSD("127.0.0.1", 0) {
        /**
         * Filled from server threads and read from the test thread, hence a copy-on-write list.
         * Entries are never removed on close, so its size counts every connection ever opened.
         */
        val sockets = CopyOnWriteArrayList<WebSocket>()
        override fun openWebSocket(handshake: NanoHTTPD.IHTTPSession): WebSocket = object : WebSocket(handshake) {
            override fun onOpen() { sockets.add(this) }
            override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {}
            override fun onMessage(message: WebSocketFrame) { send("echo:" + message.textPayload) }
            override fun onPong(pong: WebSocketFrame?) {}
            override fun onException(exception: IOException?) {}
        }
    }

    /**
     * Port 0 takes any free port, the 0 timeout turns off the socket read timeout, and true makes
     * the server threads daemons. JUnit builds a fresh instance, and so a fresh server, for each
     * test method.
     */
    private val server = Server().also { it.start(0, true) }

    @After
    fun tearDown() = server.stop()

    @Test
    fun reconnectsAfterServerDropButNotAfterLocalClose() {
        // Listener callbacks arrive on client threads, so polling with a timeout turns each
        // expected event into a bounded wait instead of a race.
        val events = LinkedBlockingQueue<String>()
        val manager = ChannelManager.Builder(RuntimeEnvironment.getApplication())
            .url("ws://127.0.0.1:${server.listeningPort}/")
            .autoReconnect(true).reconnectInterval(200).backoffMultiplier(1.5)
            .client(OkHttpClient()).build()
        manager.setListener(object : WebSocketListener {
            // each event carries the state seen when the listener is told
            override fun onOpen(response: Response) { events.add("open ${manager.state}") }
            override fun onMessage(text: String) { events.add(text) }
            override fun onBytes(bytes: ByteString) {}
            override fun onReconnect() { events.add("reconnect") }
            override fun onClosed(code: Int, reason: String) { events.add("closed ${manager.state}") }
            override fun onFailure(t: Throwable) { events.add("failure ${manager.state}") }
        })
        // Longer than the 200 ms reconnect interval, so an automatic connect started by build()
        // would have had time to show.
        Thread.sleep(300)
        assertEquals("build() does not connect", -1, manager.state)
        assertFalse(manager.canSend())

        manager.reconnect()
        assertEquals("open 1", events.poll(5, TimeUnit.SECONDS))
        assertTrue(manager.send("hi"))
        assertEquals("echo:hi", events.poll(5, TimeUnit.SECONDS))

        // the server drops the connection: told closed, then a reconnect after the interval
        server.sockets.last().close(NanoWSD.WebSocketFrame.CloseCode.GoingAway, "drop", false)
        // The -1 shows the manager had already left the open state before it told the listener.
        assertEquals("closed -1", events.poll(5, TimeUnit.SECONDS))
        assertEquals("reconnect", events.poll(5, TimeUnit.SECONDS))
        assertEquals("open 1", events.poll(5, TimeUnit.SECONDS))
        // the server may record the socket just after the client hears of the handshake
        val until = System.currentTimeMillis() + 5000
        while (server.sockets.size < 2 && System.currentTimeMillis() < until) Thread.sleep(10)
        assertEquals(2, server.sockets.size)

        // a local close is closed at once and never reconnects
        manager.close()
        assertEquals(-1, manager.state)
        assertEquals("closed -1", events.poll(5, TimeUnit.SECONDS))
        // A full second with nothing arriving is what shows that no reconnect follows a local
        // close. The unchanged socket count below confirms that no new connection reached the
        // server.
        assertEquals(null, events.poll(1, TimeUnit.SECONDS))
        assertEquals(2, server.sockets.size)
    }
}
