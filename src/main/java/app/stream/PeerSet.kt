/*
 * Peers live in a concurrent map, and peerList and available both build new lists, so callers can
 * iterate them while other threads add or remove peers.
 */
package app.stream

import app.download.piece.DcPeer
import java.util.concurrent.ConcurrentHashMap

/**
 * The scheduler's peers by remote id; read and written from the executor, main and channel threads.
 */
class PeerSet {
    val peerMap: MutableMap<String, DcPeer> = ConcurrentHashMap()

    fun peerList(): List<DcPeer> = ArrayList(peerMap.values)

    /**
     * Peers free to take a request, best weight first.
     */
    fun available(): List<DcPeer> = peerMap.values.filter { it.canRequest() }.sorted()
}
