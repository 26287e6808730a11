/*
 * Returns, in input order, the peers whose segment tracker reports the given state for segment sn
 * at level. Peers without a tracker are skipped.
 */
package app.loader

import app.download.piece.DcPeer
import hls.segment.SegmentState

fun filterPeers(peers: List<DcPeer>, segState: SegmentState, sn: Long, level: Int): List<DcPeer> {
    val filtered = mutableListOf<DcPeer>()
    for (peer in peers) {
        if(peer.segmentTracker?.hasState(sn, level, segState) == true) {
            filtered.add(peer)
        }
    }
    return filtered
}
