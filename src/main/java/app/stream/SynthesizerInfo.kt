package app.stream

/**
 * Built positionally by SyncLoader from (speed, HTTP bytes, P2P bytes).
 */
data class SynthesizerInfo(val speed: Int, val httpBytes: Int, val p2pBytes: Int)
