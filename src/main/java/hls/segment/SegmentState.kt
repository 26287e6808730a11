package hls.segment

/**
 * How much of a segment a peer holds. ANY matches every state in lookups; the names appear in
 * the per-peer HAVE dedup keys.
 */
enum class SegmentState { ANY, COMPLETE, PARTIAL_FORWARD, PARTIAL_REVERSE }
