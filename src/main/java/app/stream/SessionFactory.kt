/*
 * Maps a session type to its MediaSession: only "hls" yields a SegmentScheduler, and any other
 * value, including null, throws RuntimeException.
 */
package app.stream

import app.download.piece.MediaSession
import app.download.piece.P2pListener
import app.download.piece.ProxyConfig
import app.scheduler.SegmentScheduler

object SessionFactory {
    @JvmStatic
    fun createSession(sessionType: String?, config: ProxyConfig, listener: P2pListener?, isLive: Boolean): MediaSession {
        when (sessionType) {
            "hls" -> return SegmentScheduler(config, listener, isLive)
            else -> throw RuntimeException("default not implemented")
        }
    }
}
