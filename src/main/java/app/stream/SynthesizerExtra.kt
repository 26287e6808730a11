/*
 * Segment to assemble and the time allowed for its remaining load.
 */
package app.stream

import hls.segment.HlsSegment

data class SynthesizerExtra(val segment: HlsSegment, val httpLoadTime: Long)
