/*
 * Runs a local HTTP proxy whose URLs point at localhost, paired with a peer-to-peer ChannelClient
 * kept in tracker. buildProxyUrl records the original URL and videoId and returns the localhost
 * address; initTracker then asks the subclass for a channel id and creates the tracker.
 * setListener pushes the listener into any live tracker and its media session, and the constructor
 * passes it to later ones. stopP2p tears the tracker down and clears it; stopServer and restartP2p
 * call it before stopping or restarting the NanoHTTPD server.
 */
package app.proxy

import app.download.piece.P2pListener
import app.download.piece.ProxyConfig
import app.cache.net.stackTraceToString
import app.cache.net.HttpClient
import app.cache.net.UriUtils
import app.loader.cancelAllRequests
import app.p2p.ChannelClient
import com.orhanobut.logger.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

abstract class AbsProxy(protected val token: String, var config: ProxyConfig, protected var currentPort: Int) : ProxyControl {
    /**
     * Set only by buildProxyUrl; reading it earlier throws inside initTracker's try, which logs
     * the error and creates no tracker.
     */
    protected lateinit var videoId: String
    // the JVM setter is renamed so it does not clash with setListener(P2pListener)
    @set:JvmName("updateListener")
    protected var listener: P2pListener? = null
    protected var originalURL: URL? = null
    @JvmField
    var proxyURL: URL? = null
    @JvmField
    @Volatile
    var tracker: ChannelClient? = null
    override var isServerRunning: Boolean = false
        protected set
    @JvmField
    var httpServer : NanoHTTPD? = null
    @JvmField
    var p2pReady : Boolean = false;
    @JvmField
    val defaultPort: Int = 50000

    override val peerId: String?
        get() {
            // The volatile field is read once into a local, so a concurrent stopP2p that nulls it
            // cannot cause a null dereference between the check and the use.
            val tracker = tracker
            tracker?.let {
                return tracker.peerId
            }

            return null
        }

    override fun stopServer() {
        // P2P is torn down even when the server is not running; if httpServer is null,
        // isServerRunning stays true.
        stopP2p()
        if (isServerRunning) {
            httpServer?.let {
                it.stop()
                isServerRunning = false
            }
        }
    }

    override fun restartP2p(): Boolean {
        Logger.w("AbsProxy restartP2p")
        // Pending requests are cancelled and p2pReady is cleared, but no new tracker is built
        // here; initTracker must run again.
        cancelAllRequests()
        if (tracker != null) {
            stopP2p()
        }
        p2pReady = false
        if (!isServerRunning) {
            try {
                Logger.i("engine restart server")
                // Only started when not already running, so a running server is reused and this
                // returns true.
                val port = start()
                // A negative port from start means the server did not start.
                if (port < 0) {
                    return false
                }
            } catch (e: IOException) {
                Logger.e(e.stackTraceToString())
                return false
            }
        }
        return true
    }

    override fun stopP2p() {
        tracker?.let {
            Logger.i("AbsProxy stop p2p")
            it.stunServers.clear()
            // Stats are reported before the peers and timer are shut down.
            it.reportStats(true)

            if (it.channelActive == true) {
                it.channelActive = false
                it.listener?.setActive(false)
            }

            val startTs = System.currentTimeMillis()
            // actual DataChannel connection close
            for (peer in it.peers.values) {
                // Callbacks are detached first, so a closing peer has none left to invoke.
                peer.transferListener = null
                peer.dataCallback = null
                peer.listener = null
                peer.close()
            }
            Logger.i("DataChannel close take ${System.currentTimeMillis() - startTs}")

            it.timer?.cancel()
            it.timer?.purge()
            it.timer = null

            it.signalClient?.destroy()
            it.signalClient = null

            it.player?.let {
                it.close()
                // Clears all Logger adapters, but only when a player exists.
                Logger.clearLogAdapters()
            }

            val destroyStart = System.currentTimeMillis()
            it.mediaSession?.let {
                it.destroy()
            }
            it.mediaSession = null

            val destroyEnd = System.currentTimeMillis()
            Logger.i("scheduler destroy take ${destroyEnd - destroyStart}ms")

            Logger.i("tracker stop p2p take ${destroyEnd - startTs}ms")
            // Uses this.tracker because `it` is the tracker here; once it is null, peerId returns
            // null and isConnected returns false.
            this.tracker = null
        }
    }

    override val isConnected: Boolean
        get() {
            if (tracker != null) {
                tracker?.let {
                    return it.channelActive == true
                }
            }

            return false
        }

    override fun recordRequest() {
        tracker?.let {
            // Without a tracker the call does nothing.
            it.rebufferCount.incrementAndGet()
        }
    }

    @Throws(MalformedURLException::class)
    override fun buildProxyUrl(url: URL, videoId: String): String {
        // With a negative port the URL is returned unchanged and neither originalURL, proxyURL nor
        // videoId is updated.
        if (currentPort < 0) {
            Logger.e("Port < 0, fallback to original url")
            return url.toString()
        }

        originalURL = url
        proxyURL = UriUtils.normalize(url)
        val path = url.path
        val query = url.query
        var proxyUrl = String.format(Locale.ENGLISH, "http://%s:%d%s", "localhost", currentPort, path)
        if (query != null) {
            proxyUrl = String.format(Locale.ENGLISH, "%s?%s", proxyUrl, query)
        }
        this.videoId = videoId
        return proxyUrl
    }

    override fun setListener(listener: P2pListener) {
        // Stored so a tracker created later gets it through its constructor.
        this.listener = listener
        tracker?.let {
            Logger.i("TrackerClient p2pStatisticsListener $listener")
            it.listener = listener
            it.mediaSession?.setListener(listener)
        }
    }

    /**
     * Sent with the range probe; null adds no headers.
     */
    abstract val streamHttpHeaders: Map<String, String>?

    protected fun initTracker(multiBitrate: Boolean, isLive: Boolean) {
        tracker?.let {
            // An existing tracker is kept; a new one can be built only after stopP2p clears it.
            return
        }

        Logger.i("Init tracker")
        val channelId: String
        try {
            channelId = buildChannelId(
                this.originalURL.toString(),
                this.config.dcVersion,
                "8",
                this.videoId,
                this.token
            )
        } catch (e: Exception) {
            Logger.e(e.stackTraceToString())
            return
        }

        val newTracker = ChannelClient(token, channelId, config, listener, mediaType, getNatType(), multiBitrate, isLive)
        // Assigned before requestChannel, so a failed request still leaves the tracker set and
        // later initTracker calls do nothing.
        tracker = newTracker
        try {
            newTracker.requestChannel()
        } catch (e: Exception) {
            Logger.e(e.stackTraceToString())
        }
    }

    /**
     * Sends an async GET for bytes 0-0 and reads only the status; any status below 400, including
     * a plain 200, leaves rangeSupported untouched.
     */
    protected fun probeRangeSupport(url: String?) {
        if (!this.config.isProbeEnabled) {
            return
        }

        url?.let {
            val client: OkHttpClient = HttpClient.instance.client
            val requestBuilder: Request.Builder = Request.Builder().url(url).method(
                "GET",
                null
            ).header("RANGE", "bytes=0-0")
            val headers = streamHttpHeaders
            if (headers != null) {
                for ((key, value) in headers.entries) {
                    requestBuilder.addHeader(key, value)
                }
            }
            client.newCall(requestBuilder.build()).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // The body is never read, so the response is closed at once.
                    response.close()
                    if (response.code >= 400) {
                        // A status of 400 or above, or a network failure, turns off the shared
                        // static ChannelClient.rangeSupported for every client.
                        ChannelClient.rangeSupported = false
                        Logger.w("http range request is not supported")
                    } else {
                        Logger.i("http range request is supported")
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    Logger.w(e.toString())
                    ChannelClient.rangeSupported = false
                }
            })
        }
    }

    /**
     * Implemented by subclasses; any exception it throws makes initTracker skip tracker creation.
     */
    @Throws(UnsupportedEncodingException::class)
    abstract fun buildChannelId(
        url: String,
        signalAddr: String?,
        dcVer: String,
        videoId: String,
        prefix: String
    ): String

}
