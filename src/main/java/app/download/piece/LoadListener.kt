/*
 * A callback pair for one joined segment load: success hands over the segment with its
 * SynthesizerInfo, and failure gives the piece message plus the segment when it is known.
 */
package app.download.piece

import app.stream.DataChannelPieceMsg
import app.stream.SynthesizerInfo
import hls.segment.HlsSegment

/**
 * Outcome of a SyncLoader: the joined segment, or the piece header it failed on.
 */
interface LoadListener {
    fun onSynthesizerOutput(segment: HlsSegment, info: SynthesizerInfo)
    fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, segment: HlsSegment?)
}
