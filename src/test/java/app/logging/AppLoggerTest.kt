/*
 * Checks AppLogger.init against Robolectric's captured logcat and a local NanoWSD websocket. The
 * first test shows three things: the level argument sets the lowest priority printed under tag
 * "P2P", a second init replaces the logcat adapter instead of adding another, and a false first
 * argument silences all output. The second test shows that records logged before the uploader
 * connects are held back. They are then sent together with later records in one JSON message whose
 * records each carry a text and a level.
 */
package app.logging

import android.util.Log
import app.cache.net.getInt
import app.cache.net.getJsonArray
import app.cache.net.getString
import app.cache.net.parseJsonObject
import com.orhanobut.logger.Logger
import fi.iki.elonen.NanoWSD
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import websocket.ChannelManager
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppLoggerTest {
    /**
     * Counts the captured P2P lines that contain the text. Expecting exactly 1 also catches a
     * record printed twice.
     */
    private fun printed(text: String) = ShadowLog.getLogsForTag("P2P").count { it.msg.contains(text) }

    @Test
    fun initPrintsToLogcatFromItsLevelAndReplacesEarlierAdapters() {
        AppLogger.init(true, false, Log.INFO, null)
        // isLoggable is false at INFO and true after the VERBOSE init below.
        assertFalse(AppLogger.isLoggable())
        Logger.d("debug below info")
        Logger.i("info shown")
        assertEquals(0, printed("debug below info"))
        assertEquals(1, printed("info shown"))

        // Re-init drops the first logcat adapter, so each record is printed once.
        AppLogger.init(true, false, Log.VERBOSE, null)
        assertTrue(AppLogger.isLoggable())
        // Even at VERBOSE, verbose records are not printed, while debug records are.
        Logger.v("verbose never printed")
        Logger.d("debug shown")
        assertEquals(0, printed("verbose never printed"))
        assertEquals(1, printed("debug shown"))

        AppLogger.init(false, false, Log.VERBOSE, null)
        assertFalse(AppLogger.isLoggable())
        Logger.e("error while disabled")
        assertEquals(0, printed("error while disabled"))
    }

    @Test
    fun uploaderGetsRecordsQueuedWhileDisconnectedInOneMessage() {
        val received = LinkedBlockingQueue<String>()
        val server = object : NanoWSD("127.0.0.1", 0) {
            // Each text frame the server receives is put on the queue for the test thread to read.
            override fun openWebSocket(handshake: IHTTPSession): WebSocket = object : WebSocket(handshake) {
                override fun onOpen() {}
                override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {}
                override fun onMessage(message: WebSocketFrame) { received.add(message.textPayload) }
                override fun onPong(pong: WebSocketFrame?) {}
                override fun onException(exception: IOException?) {}
            }
        }
        server.start()
        val uploader = ChannelManager.Builder(RuntimeEnvironment.getApplication())
            .url("ws://127.0.0.1:${server.listeningPort}/log").build()
        try {
            // The uploader is not connected yet, so the warning logged next must be held until it
            // is.
            AppLogger.init(true, false, Log.DEBUG, uploader)
            Logger.w("first, queued")
            uploader.reconnect()
            val deadline = System.currentTimeMillis() + 5000
            // Polls every 20 ms for up to five seconds until the uploader can send.
            while (!uploader.canSend() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            Logger.i("second, live")
            val records = received.poll(5, TimeUnit.SECONDS)!!.parseJsonObject().getJsonArray("records")
            // The text is compared after its first ": ", because each record's text begins with a
            // prefix before that point.
            assertEquals(listOf("first, queued", "second, live"), records.map { it.asJsonObject.getString("text")!!.substringAfter(": ") })
            assertEquals(listOf(Log.WARN, Log.INFO), records.map { it.asJsonObject.getInt("level") })
        } finally {
            // Resets the logger to disabled with no uploader, so nothing logged afterwards goes to
            // this uploader.
            AppLogger.init(false, false, Log.DEBUG, null)
            uploader.close()
            server.stop()
        }
    }
}
