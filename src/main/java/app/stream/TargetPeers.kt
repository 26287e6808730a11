/*
 * Holds a pair of mutable peer slots, forward and reverse, either possibly null.
 */
package app.stream

import app.download.piece.DcPeer

data class TargetPeers(
    var forwardPeer: DcPeer?,
    var reversePeer: DcPeer?)
