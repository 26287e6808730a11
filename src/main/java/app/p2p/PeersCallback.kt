/*
 * Handles the HTTP reply for a channel's peer list. A 200 body is parsed as a JSON object and
 * handed to ChannelClient.onChannelPeers, while other statuses are closed and network failures are
 * only logged.
 */
package app.p2p

import app.cache.net.stackTraceToString
import app.cache.net.JsonHelper
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PeersCallback(private val peerManager: ChannelClient) : Callback {

    override fun onResponse(call: Call, response: Response) {
        // Non-200 responses are closed and ignored without logging.
        if (response.code != 200) {
            response.close()
            return
        }

        try {
            // string() reads the whole body and closes it. An exception here, in parsing or in
            // onChannelPeers is logged, not rethrown.
            val result = response.body!!.string()
            val peers = JsonHelper.gson.fromJson(result, JsonObject::class.java)
            // Gson returns null for an empty body, which is skipped.
            if (peers == null) return

            peerManager.onChannelPeers(peers)
        } catch (e : Exception) {
            Logger.e(e.stackTraceToString())
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        Logger.e("doPeersReq fail %s", e.message)
    }
}
