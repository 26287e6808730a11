/*
 * Callbacks from a data-channel peer to its owner, which ChannelClient implements: open and close
 * state, the peer's segment metadata, peer-list exchange, and signalling that is either relayed
 * through the peer or produced by it.
 */
package app.download.piece

import app.p2p.Peer
import com.google.gson.JsonObject

/**
 * What a DcPeer reports to the client that owns it.
 */
interface DcPeerListener {
    fun onPeerOpened(peer: DcPeer)
    /**
     * ChannelClient removes the peer whether or not fatal is set.
     */
    fun onPeerFailed(peer: DcPeer, fatal: Boolean)
    fun onPeerClosed(peer: DcPeer, fatal: Boolean)
    fun onMetadata(peer: DcPeer, field: Map<Int, Array<Long>>)
    fun onGetPeers(peer: DcPeer)
    fun onPeers(peer: DcPeer, peers: List<Peer>)
    /** A PEER_SIGNAL relayed through this peer. */
    fun onSignal(peer: DcPeer, action: String, toPeerId: String, fromPeerId: String, data: JsonObject, reason: String?, fatal: Boolean)
    /** A local offer, answer or candidate of this peer, to be sent to its remote. */
    fun onSignal(peer: DcPeer, data: JsonObject)
    fun onJsonMessage(peer: DcPeer, json: JsonObject)
}
