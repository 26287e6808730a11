/*
 * A mutable set of engine settings with defaults. Builder.build adds nothing beyond the defaults
 * below, so every change is made by setting properties afterwards, as EngineExample does with
 * trackerUrl. Two strategies are held as properties: HlsInterceptor rewrites playlist bytes and by
 * default passes them through, and SegIdGenerator names segments and by default uses level and
 * sequence number.
 */
package app.download.piece

import okhttp3.Call
import org.webrtc.PeerConnection

/**
 * Engine settings. The app builds one with [Builder] and changes the members it needs before
 * passing it to M3u8Proxy.initialize.
 */
class ProxyConfig {
    // Port of the local HTTP server; 0 takes any free port (the bound port is read back after start).
    var defaultPort: Int = 0
    // Extra headers sent with every origin request.
    var streamHttpHeaders: Map<String, String>? = null
    // URL extensions served as segments.
    var proxyExtensions: Set<String> = setOf("ts", "mp4", "m4s", "m4a", "m4v", "aac")
    // Extra URL suffixes served as segments.
    var mediaExtensions: List<String> = ArrayList()
    // Redirect the first segments to the origin with a 302.
    var isByPassEnabled: Boolean = false
    // Probe the origin with a "bytes=0-0" range request on the first segment.
    var isProbeEnabled: Boolean = true
    // Data channel version string, passed on as written into the channel id.
    var dcVersion: String = "v1"
    // Share live playlists between peers.
    var isSharePlaylist: Boolean = false
    // Join a P2P channel when the first media playlist is served.
    var isP2pEnabled: Boolean = true
    /**
     * The default returns the same bytes, so playlists pass through as they were fetched.
     */
    var hlsInterceptor: HlsInterceptor = object : HlsInterceptor {
        override fun interceptPlaylist(data: ByteArray, url: String): ByteArray {
            return data
        }
    }
    // The id must not depend on the URL or range: loaders build result segments with url "" and range null.
    var segIdGenerator: SegIdGenerator = object : SegIdGenerator {
        override fun generateSegId(level: String, sn: Long, url: String, range: String?): String {
            // Level "0" and sn 1234 give "0-1234" whatever the url and range are, which is what
            // the note above requires.
            return "$level-$sn"
        }
    }
    // Explicit WebRTC configuration; null builds one from the tracker's STUN servers.
    var rtcConfig: PeerConnection.RTCConfiguration? = null
    // Trickle ICE for the data channels this peer offers.
    var channelOption: Boolean = true
    // Buffer time (ms) kept for the HTTP fallback.
    var reservedHttpTime: Long = 2000L
    // Upper bound (ms) of a P2P segment load.
    var maxLoadTimeout: Long = 10000L
    // How long (ms) a segment request waits for its load.
    var segmentWaitTimeout: Long = 15000L
    // Custom client for segment HTTP requests; null uses HttpClient.instance.
    var httpOptions: Call.Factory? = null
    // Disk cache size in bytes; 0 keeps segments in memory only.
    var diskCacheSize: Long = 0L
    // Number of segments kept in memory.
    var memoryCacheCount: Int = 20
    var isWifi: Boolean = true
    // Reads the player's buffered time in ms (on the main looper); null when unknown.
    var playerClock: (() -> Long?)? = null
    // Base URL of the tracker, e.g. http://127.0.0.1:PORT/tracker; set by the app.
    var trackerUrl: String? = null

    interface HlsInterceptor {
        fun interceptPlaylist(data: ByteArray, url: String): ByteArray
    }

    interface SegIdGenerator {
        fun generateSegId(level: String, sn: Long, url: String, range: String?): String
    }

    /**
     * Holds no settings; build returns a new ProxyConfig with the defaults above on every call.
     */
    class Builder {
        fun build(): ProxyConfig {
            return ProxyConfig()
        }
    }
}
