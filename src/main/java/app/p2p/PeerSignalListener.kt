/*
 * Turns signaling-channel events into calls on a ChannelClient. Opening marks the channel active,
 * shows loading on the main thread and connects pending peers. Incoming signal and reject messages
 * are routed by sender, and closing hides loading.
 */
package app.p2p

import app.cache.net.getBoolean
import app.cache.net.getJsonObject
import app.cache.net.getString
import com.google.gson.JsonObject
import signaling.SignalListener

class PeerSignalListener(val peerManager: ChannelClient) :
    SignalListener {
    override fun onOpen() {
        peerManager.channelActive = true
        ChannelClient.mainHandler.post { showLoading(peerManager) }
        peerManager.connectPendingPeers()
    }

    override fun onMessage(msg: JsonObject, channelName: String?) {
        val action = msg.getString("action")
        // Messages without a from_peer_id are dropped, whatever their action.
        val from = msg.getString("from_peer_id") ?: return

        if ("signal" == action) {
            val data = msg.getJsonObject("data")
            // The name of the channel the message arrived on is passed along with the signal data.
            peerManager.handleSignal(from, data, null, channelName)
        } else if (action == "reject") {
            peerManager.onSignalRejected(from, msg.getString("reason"),
                msg.getBoolean("fatal"))
        }
    }

    override fun onClose() {
        ChannelClient.mainHandler.post { hideLoading(peerManager) }
    }

    companion object {
        /**
         * Both helpers run only through mainHandler.post, so the listener's setLoading is called
         * on the main handler's thread.
         */
        private fun hideLoading(manager:ChannelClient) {
            manager.listener?.setLoading(false)
        }

        private fun showLoading(manager:ChannelClient) {
            manager.listener?.setLoading(true)
        }
    }
}
