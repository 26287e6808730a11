/*
 * A single callback; implementers are handed the broadcaster once one exists.
 */
package hls.segment

import app.loader.SegmentBroadcaster

/**
 * A SegmentListener that also wants the broadcaster of an HTTP load, once its length is known.
 */
interface BroadcastReceiver {
    fun onBuilderCreated(builder: SegmentBroadcaster)
}
