/*
 * Declares the local proxy's controls: server start and stop, P2P restart and stop, peer and
 * connection status, proxied URL building and a P2pListener hook.
 */
package app.proxy

import app.download.piece.P2pListener
import java.net.URL

/**
 * What the app calls on the local proxy.
 */
interface ProxyControl {
    val isServerRunning: Boolean
    val peerId: String?
    val isConnected: Boolean
    val mediaType: String
    fun start(): Int
    fun stopServer()
    fun restartP2p(): Boolean
    fun stopP2p()
    fun recordRequest()
    fun buildProxyUrl(url: URL, videoId: String): String
    fun setListener(listener: P2pListener)
}
