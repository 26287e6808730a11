package app.stream

/**
 * Built positionally by SyncLoader from (speed, HTTP bytes, P2P bytes).
 */
data class SynthesizerInfo(val cachedKb: Int, val httpKb: Int, val p2pKb: Int)
