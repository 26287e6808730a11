/*
 * Holds a parsed media playlist. endSN is the last segment's sequence number: sequence 100 with 5
 * segments gives 104, and with no segments it is 99, one below mediaSequence.
 */
package app.media

/**
 * A playlist of segments. [uriToSegmentMap] is in playlist order, keyed by the segment URI resolved
 * against baseUri without its query, plus "|bytes=a-b" for an #EXT-X-BYTERANGE segment.
 */
class MediaPlaylist(
    baseUri: String,
    val mediaSequence: Long,
    val targetDurationUs: Long,
    val hasEndTag: Boolean,
    val initializationSegmentUri: String?,
    val uriToSegmentMap: Map<String, PlaylistSegment>,
    segmentCount: Int
) : HlsPlaylist(baseUri) {
    val endSN: Long = mediaSequence + segmentCount - 1

    class PlaylistSegment(val segmentMediaSequence: Long, val durationUs: Long, val level: Int)
}
