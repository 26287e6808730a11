/*
 * Handlers register with subscribe, and cancel removes one by peer id.
 */
package app.download.piece

/**
 * A segment still arriving, which handlers can follow.
 */
interface SegmentSource {
    fun subscribe(buffered: Boolean, handler: SegmentHandler)
    fun cancel(peerId: String)
}
