/*
 * Runs a local HTTP server that sits between a player and an HLS origin. Playlist requests are
 * fetched from peers when playlist sharing is on, or from the network otherwise; they are then
 * parsed, recorded and rewritten before being returned. Segment requests are served through the
 * P2P media session when connected, or straight from the network otherwise. The proxy is a
 * process-wide singleton: initialize must run before instance is read, and start launches the
 * inner handler. Parsing a playlist fills the segment maps, level list and redirect flag that
 * later segment requests read, and restartP2p clears all of that state.
 */
package app.proxy

import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import android.util.LruCache
import app.cache.net.isBinaryContent
import app.cache.net.stackTraceToString
import app.cache.net.HttpClient
import app.cache.net.UriUtils
import app.cache.sync.SyncTime
import app.download.piece.ProxyConfig
import app.logging.AppLogger
import app.media.M3u8Rewriter
import app.media.MasterPlaylist
import app.media.MediaPlaylist
import app.media.PlaylistParser
import app.p2p.ChannelClient
import app.p2p.core.EngineException
import app.p2p.core.EventDispatcher
import com.orhanobut.logger.Logger
import hls.segment.HlsSegment
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Only one instance exists, created through the companion's initialize; the config's default port
 * is handed to AbsProxy as the port start tries to listen on.
 */
class M3u8Proxy private constructor(token: String, config: ProxyConfig) : AbsProxy(token, config, config.defaultPort) {
  /**
   * Set when the last master playlist listed more than one media playlist; while it is set,
   * parsing a media playlist leaves originalURL unchanged.
   */
  private var multiBitrate = false
  /**
   * Target duration of the last media playlist in milliseconds, added to the sync end time when a
   * segment request matches no known segment.
   */
  private var targetDurationMs: Long = 0
  /**
   * True when the last parsed media playlist has no end tag; it selects the live cache instead of
   * the VOD map for segment lookups.
   */
  private var isLive = false
  /**
   * Set once a playlist fetch ended on a different URL than the one requested; it switches
   * rewriting to the media-playlist form and enables _ProxyTarget_ handling.
   */
  private var m3u8Redirected = false
  /**
   * Sequence number of the segment counted last, so repeated requests for one segment add its
   * duration only once.
   */
  private var loadingSN: Long = -1L
  /**
   * Counts segment-style requests; handleSegment issues bypass redirects only while this is at
   * most 2, so from the third such request on, segments go through the proxy.
   */
  private var redirectCount = 0
  private var initializationSegmentUri: String? = null

  /**
   * Absolute URLs of the media playlists listed by master playlists, in order; a URL's position
   * becomes the level used for parsing and for ChannelClient.
   */
  private val mediaListUrls = ArrayList<String>()
  /**
   * VOD segments keyed as in the parser's uriToSegmentMap; entries are only ever added here, and
   * restartP2p clears them.
   */
  private val segmentMapVod =  HashMap<String, MediaPlaylist.PlaylistSegment>()
  /**
   * Live segments accumulate here across playlist refreshes; with a capacity of Int.MAX_VALUE and
   * LruCache's default size of 1 per entry, size-based eviction practically never happens, and
   * evictAll in restartP2p empties it.
   */
  private val segmentMapLive =  M3u8LruCache()
  private val playlistParser = PlaylistParser()
  /**
   * One runner is shared by every handler created by start.
   */
  private val serverRunner = NanoHTTPD.DefaultAsyncRunner()

  /**
   * Clears per-stream state before the base restart so the next playlist is handled as a first
   * load: no known redirect, levels or segments, and loadingSN set back to -1 so the first
   * segment's duration is counted.
   */
  override fun restartP2p(): Boolean {
    Logger.w("M3u8Proxy restartP2p")
    segmentMapLive.evictAll()
    segmentMapVod.clear()
    mediaListUrls.clear()
    m3u8Redirected = false
    redirectCount = 0
    initializationSegmentUri = null
    multiBitrate = false
    isLive = false
    targetDurationMs = 0
    loadingSN = -1L
    return super.restartP2p()
  }

  override fun stopP2p() {
    Logger.i("M3u8Proxy stop p2p")
    super.stopP2p()
  }

  override val isConnected: Boolean
    get() = super.isConnected

  override val streamHttpHeaders: Map<String, String>?
    get() {
      return config.streamHttpHeaders
    }

  override val mediaType: String
    get() = "hls"

  /**
   * Stops any previous server first, so repeated calls leave a single handler. A negative port
   * skips starting and is returned as is. Otherwise the port is read back from the started server,
   * so a requested port of 0 becomes the one actually bound; isServerRunning turns true only if
   * the server reports it started.
   */
  override fun start(): Int {
    stopServer()
    if (currentPort < 0) {
      isServerRunning = false
    } else {
      httpServer = M3u8Handler(currentPort)
      httpServer!!.start()
      currentPort = httpServer!!.listeningPort
      if (httpServer!!.wasStarted()) {
        isServerRunning = true
      }
    }
    return currentPort
  }

  @Throws(UnsupportedEncodingException::class)
  override fun buildChannelId(url: String, signalAddr: String?, dcVer: String, videoId: String, prefix: String): String {
    // When url differs from videoId the id is prefix-videoId. Otherwise it is the stream URL
    // without its scheme, query and ".m3u8", so the same stream with different query tokens maps
    // to one channel. For example, an https URL with host h, path /live/a.m3u8 and query t=1 gives
    // h/live/a. A URL without an http or https scheme throws.
    val channelId = if (url != videoId) {
      "$prefix-$videoId"
    } else {
      var streamPath = if (url.startsWith("http://")) {
        url.replace("http://", "")
      } else if (url.startsWith("https://")) {
        url.replace("https://", "")
      } else {
        throw Exception("parse m3u8 error")
      }
      if (streamPath.contains("?")) {
        streamPath = streamPath.substring(0, streamPath.indexOf('?'))
      }
      streamPath.replace(".m3u8", "")
    }
    // Keeps only the host part of the signal address: a ws or wss scheme is removed and everything
    // from the first slash on is dropped; a null address contributes an empty string.
    var signal = if (signalAddr == null) {
      ""
    } else {
      var signal = if (signalAddr.startsWith("wss://")) {
        signalAddr.replace("wss://", "")
      } else if (signalAddr.startsWith("ws://")) {
        signalAddr.replace("ws://", "")
      } else {
        signalAddr
      }
      if (signal.contains("/")) {
        signal = signal.substring(0, signal.indexOf("/"))
      }
      signal
    }
    // The parts are joined as id|signal[dcVer], URL-encoded as UTF-8 and then Base64 encoded
    // without line breaks, so the result is a single line.
    val appInfo = "$channelId|$signal[$dcVer]"
    Logger.i("channelId: $appInfo")
    val encodedStr = URLEncoder.encode(appInfo, "UTF-8")
    val encodeBytes = encodedStr.toByteArray(StandardCharsets.UTF_8)
    return Base64.encodeToString(encodeBytes, Base64.NO_WRAP)
  }

  companion object {
    private var singleton: M3u8Proxy? = null

    /**
     * Reading this before initialize logs an error and then throws a NullPointerException from the
     * !! on the null singleton.
     */
    val instance: M3u8Proxy
      get() {
        if (singleton == null) {
          Logger.wtf("M3u8Proxy is not initialized!")
        }
        return singleton!!
      }

    /**
     * Only the first call creates the proxy; later calls return the existing instance and ignore
     * their token and config.
     */
    fun initialize(token: String, config: ProxyConfig): M3u8Proxy? {
      if (singleton != null) {
        return singleton
      }
      singleton = M3u8Proxy(token, config)
      return singleton
    }
  }

    // Local HTTP server that serves rewritten playlists and segments
    inner class M3u8Handler(port: Int) : NanoHTTPD(port) {

        init {
            // Every handler runs its request threads on the proxy's shared runner.
            setAsyncRunner(serverRunner)
        }

        /**
         * Plain suffix match of the path against each configured media extension string.
         */
        private fun hasMediaExtension(url: String): Boolean {
            for (ext in config.mediaExtensions) {
                if (url.endsWith(ext)) {
                    return true
                }
            }
            return false
        }

        /**
         * Serves one segment. It is looked up by segmentUrl plus range; a known segment is loaded
         * through the P2P media session when connected, or fetched directly otherwise, and its
         * duration advances the sync clock. Unknown segments fall back to handleOtherFile. Failed
         * P2P loads become 302 redirects to mediaUrl, unless request headers exist and the session
         * reported a status, which is then returned as is.
         */
        private fun handleSegment(segmentUrl: String, mediaUrl: String, range: String?, headers: Map<String, String>): Response {
            // Any range that reaches here makes the reply 206.
            val status = if (range != null) {
                Status.PARTIAL_CONTENT
            } else {
                Status.OK
            }

            val bypassAllowed = redirectCount <= 2
            // The headers here hold the configured stream headers plus any Range, so the bypass
            // redirect only happens when the request carries neither.
            if (config.isByPassEnabled && bypassAllowed && headers.isEmpty()) {
                Logger.i("redirect ts due to byPass")
                val tsResponse = newFixedLengthResponse(Status.FOUND, "", "")
                tsResponse.addHeader("Location", mediaUrl)
                return tsResponse
            }

            try {
                // Ranged requests are looked up under the URL joined to the range with '|', so
                // they only match entries stored with that same suffix.
                var segmentKey = segmentUrl
                if (range != null) {
                    segmentKey = "$segmentKey|$range"
                }
                if (AppLogger.isLoggable()) {
                    Logger.d("segmentKey $segmentKey")
                }
                val playlistSeg = if (isLive) segmentMapLive[segmentKey] else segmentMapVod[segmentKey]
                val response: ResponseData
                if (playlistSeg != null) {
                    val sn = playlistSeg.segmentMediaSequence
                    // durationUs is in microseconds; dividing by 1000 gives milliseconds, e.g.
                    // 6000000 becomes 6000.
                    val duration = playlistSeg.durationUs / 1000
                    val level = playlistSeg.level
                    // The playlist entry's level and sequence number identify the segment for the
                    // media session, while mediaUrl is the address actually fetched.
                    val segment = HlsSegment(level, sn, mediaUrl, range, config)
                    response = if (isConnected) {
                        Logger.i("scheduler load segment " + segment.segId + " range " + segment.range)
                        segment.headers = headers
                        // Success requires a returned segment with data; a null result or a result
                        // without data is handled as a failed request.
                        val result = tracker!!.mediaSession!!.loadSegment(segment) as HlsSegment?
                        if (result?.data != null) {
                            ResponseData(
                                "", status, result.contentType!!,
                                result.data!!,
                            )
                        } else {
                            val ex = EngineException("request ts failed")
                            EventDispatcher.getInstance().dispatchHttpError(ex)
                            val tsResponse: Response
                            // With request headers present and a non-zero status from the session,
                            // that status is returned without a body; otherwise the player is
                            // redirected to mediaUrl.
                            if (!headers.isEmpty() && result != null && result.statusCode != 0) {
                                return newFixedLengthResponse(Status.lookup(result.statusCode), "", "")
                            } else {
                                Logger.w("request ts failed, redirect to $mediaUrl")
                                tsResponse = newFixedLengthResponse(Status.FOUND, "", "")
                                tsResponse.addHeader("Location", mediaUrl)
                            }
                            return tsResponse
                        }
                    } else {
                        Logger.i("engine load segment " + segment.segId + " range " + segment.range + " SN " + sn)
                        val requestStart = System.currentTimeMillis()
                        // When not connected, the segment is fetched directly with the same range;
                        // an IOException here reaches the outer catch and becomes a 500.
                        val networkResponse = requestFromNetwork(mediaUrl, range)
                        val requestEnd = System.currentTimeMillis()
                        if (AppLogger.isLoggable()) {
                            Logger.d("request ts take " + (requestEnd - requestStart) + " ms")
                        }
                        networkResponse
                    }

                    // Only while p2pReady is false, that is on the first known segment served
                    // after it was cleared: the reply's type becomes HlsSegment's default content
                    // type, the origin's range support is probed with this URL, and the sync clock
                    // restarts at the current time with zero accumulated duration.
                    if (!p2pReady) {
                        p2pReady = true
                        HlsSegment.contentTypeDefault = response.contentType
                        probeRangeSupport(mediaUrl)
                        Logger.i("engine reset HlsPredictor")
                        val predictor = SyncTime.getInstance()
                        Logger.i("HlsPredictor reset")
                        predictor.startTime = System.currentTimeMillis()
                        predictor.endTime = 0
                    }
                    Logger.i("HlsPredictor addDurationMs $duration")
                    // A segment with SN 12 and 6000 ms requested twice in a row adds 6000 only on
                    // the first request, because loadingSN is 12 by the second.
                    if (sn != loadingSN) {
                        loadingSN = sn
                        SyncTime.getInstance().endTime += duration
                    }
                    // A body not recognised as binary for its content type and size is handled as
                    // an error page: it is logged as text and replaced by a redirect to the
                    // origin.
                    if (!response.contentType.isBinaryContent(response.data.size)) {
                        Logger.e("ts content type wrong text " + String(response.data))
                        val tsResponse = newFixedLengthResponse(Status.FOUND, "", "")
                        tsResponse.addHeader("Location", mediaUrl)
                        return tsResponse
                    }
                    return newFixedLengthResponse(response.status, response.contentType, ByteArrayInputStream(response.data), response.data.size.toLong())
                } else {
                    Logger.e("playlistSeg null fallback to handleOtherFile $mediaUrl")
                    // No segment duration is known here, so the sync clock advances by the
                    // playlist's target duration.
                    SyncTime.getInstance().endTime += targetDurationMs
                    return handleOtherFile(mediaUrl, range, headers)
                }
            } catch (e: Exception) {
                // Any exception during lookup, loading or probing answers 500 rather than a
                // redirect.
                Logger.e("request media file failed")
                Logger.e(e.stackTraceToString())
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "", "")
            }
        }

        private fun handleOtherFile(fileUrl: String, range: String?, headers: Map<String, String>): Response {
            // Passes the file through from the network with its status and content type; only an
            // IOException turns into a 302 to fileUrl.
            return try {
                val responseData = requestFromNetwork(fileUrl, range)
                newFixedLengthResponse(
                    responseData.status,
                    responseData.contentType,
                    ByteArrayInputStream(responseData.data),
                    responseData.data.size.toLong()
                )
            } catch (e: IOException) {
                val tsResponse = newFixedLengthResponse(Status.FOUND, "", "")
                tsResponse.addHeader("Location", fileUrl)
                tsResponse
            }
        }

        /**
         * Performs a blocking GET with the configured stream headers and an optional Range,
         * reading the whole body into memory. The status is OK, or 206 with a range, and becomes
         * 400 for any unsuccessful origin reply, whatever its code. The returned URL is the one of
         * the request that produced the final response, so callers can detect followed redirects.
         */
        private fun requestFromNetwork(destinationURL: String, range: String?): ResponseData {
            if (AppLogger.isLoggable()) {
                Logger.d("originalLocation " + originalURL + " request url: " + destinationURL + " range " + range)
            }
            var status = Status.OK
            val client: OkHttpClient = HttpClient.instance.client
            var reqBuilder = Request.Builder().url(destinationURL).method("GET", null)
            val headers = config.streamHttpHeaders
            if (headers != null) {
                for (entry in headers.entries) {
                    reqBuilder = reqBuilder.addHeader(entry.key, entry.value)
                }
            }
            if (range != null) {
                reqBuilder = reqBuilder.addHeader("Range", range)
                status = Status.PARTIAL_CONTENT
            }
            val request: Request = reqBuilder.build()
            val response = client.newCall(request).execute()
            // A missing content-type header yields "" instead of null, so the !! below holds.
            val contentType = response.header("content-type", "")
            val responseBody: ResponseBody = response.body!!
            val content: ByteArray = responseBody.bytes()
            if (!response.isSuccessful) {
                status = Status.BAD_REQUEST
            }

            if (AppLogger.isLoggable()) {
                Logger.d("engine response url " + destinationURL + " length " + content.size + " contentType " + contentType + " range " + range)
            }
            response.body?.close()
            val newUrl = response.request.url.toString()
            return ResponseData(newUrl, status, contentType!!, content)
        }

        // Requests the playlist from other peers
        private fun requestPlaylistFromPeer(destinationURL: String, playlistUrl: String): ResponseData? {
            // A peer copy is returned as 200 with an HLS MIME type, with the requested URL as its
            // response URL, so it never looks like a redirect; null sends the caller to the
            // network.
            val playlist = tracker!!.mediaSession!!.findPlaylist(playlistUrl)
            if (playlist != null) {
                Logger.i("got playlist from peer seq " + playlist.timestamp)
                val status = Status.OK
                val content = playlist.data.toByteArray()
                return ResponseData(destinationURL, status, "application/x-mpeg", content)
            }
            return null
        }

        /**
         * Routes each request: playlists go to the branch at the end, media-like paths go to
         * handleSegment, and everything else goes to handleOtherFile. The target URL is rebuilt
         * from the path and query and resolved against originalURL.
         */
        public override fun serve(session: IHTTPSession): Response {
            val path = session.uri
            // Spaces in the request path become '+'
            val sessionURL = path.replace(" ", "+")
            val actualHeaders: MutableMap<String, String> = HashMap()
            if (config.streamHttpHeaders != null) {
                actualHeaders.putAll(config.streamHttpHeaders!!)
            }
            val headers = session.headers
            // Three spellings of the header are tried, and the first one present wins.
            var range: String? = headers["range"]
            if (range == null) {
                range = headers["Range"]
            }
            if (range == null) {
                range = headers["RANGE"]
            }
            // A range starting at byte 0 without an end is dropped
            if (range != null && range == "bytes=0-") {
                // Dropping it makes a whole-file request reply 200 and use a segment key without a
                // range suffix.
                range = null
            }
            // The forwarded headers start from the configured stream headers and gain Range only
            // when one remains.
            if (range != null) {
                actualHeaders["Range"] = range
            }
            var destinationURL = sessionURL
            // A path starting with "//" would resolve as a host name against originalURL; dropping
            // one slash turns it into an absolute path on the original host.
            if (sessionURL.startsWith("//")) {
                destinationURL = sessionURL.substring(1)
            }
            var queryString: String? = null
            val query = session.parameters
            // Rebuilds the query from the first value of each parameter, URL-encoding the values
            // but not the keys, e.g. a=["x y"] becomes a=x+y; the leading "&" is cut off.
            if (query != null && query.size != 0) {
                val builder = StringBuilder()
                for (key in query.keys) {
                    var paramValue = query[key]!![0]
                    if (!TextUtils.isEmpty(paramValue)) {
                        try {
                            paramValue = URLEncoder.encode(paramValue, "utf-8")
                        } catch (ignore: UnsupportedEncodingException) {
                        }
                    }
                    builder.append("&").append(key).append("=").append(paramValue)
                }
                queryString = if (builder.length > 1) builder.substring(1) else null
            }

            if (queryString != null) {
                destinationURL += "?$queryString"
            }
            if (AppLogger.isLoggable()) {
                Logger.d("session path " + sessionURL + " query " + session.parameters + " headers " + session.headers)
            }
            // Relative paths resolve against originalURL, the current playlist base; an unparsable
            // result answers 500.
            var url: URL = try {
                URL(originalURL, destinationURL)
            } catch (e: MalformedURLException) {
                Logger.e(e.stackTraceToString())
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "", "")
            }
            Logger.i("absolute url $url")

            // The playlist branch handles paths ending in .m3u8, URLs of known media playlists,
            // and paths that the original playlist path ends with; all other requests are segments
            // or other files.
            if (!sessionURL.endsWith(".m3u8") && !mediaListUrls.contains(url.toString()) && !(originalURL?.path?.endsWith(sessionURL) == true)) {
                val pathParts = sessionURL.split(".").toTypedArray()
                // The text after the last dot is the extension, e.g. seg/12.ts gives ts; a path
                // without a dot yields the whole path.
                val extension = pathParts[pathParts.size - 1]
                if (!config.proxyExtensions.contains(extension) && !hasMediaExtension(sessionURL)) {
                    if (AppLogger.isLoggable()) {
                        Logger.d("handle other file $url")
                    }
                    var otherFilePath = url.toString()
                    // _ProxyOrigin_ names the origin the path belongs to; the file is fetched from
                    // that origin plus the path, with the parameter removed from the query.
                    if (session.parameters.get("_ProxyOrigin_") != null && session.parameters.get("_ProxyOrigin_")!![0] != null) {
                        val proxyOriginParam = session.parameters.get("_ProxyOrigin_")!![0]
                        otherFilePath = UriUtils.removeParam(Uri.parse(proxyOriginParam + destinationURL), "_ProxyOrigin_").toString()
                        Logger.i("reset uri $otherFilePath")
                    }
                    return handleOtherFile(otherFilePath, range, actualHeaders)
                } else {
                    // Counted before handleSegment's bypass check, so the first segment request
                    // already sees 1.
                    redirectCount++
                    var location = url.toString()
                    if (session.parameters.get("_ProxyOrigin_") != null && session.parameters.get("_ProxyOrigin_")!![0] != null) {
                        val proxyOriginParam = session.parameters.get("_ProxyOrigin_")!![0]
                        location = UriUtils.removeParam(Uri.parse(proxyOriginParam + destinationURL), "_ProxyOrigin_").toString()
                        Logger.i("reset uri $location")
                    } else if (m3u8Redirected && session.parameters.get("_ProxyTarget_") != null && session.parameters.get("_ProxyTarget_")!![0] != null) {
                        // After a playlist redirect, _ProxyTarget_ carries a full segment URL that
                        // replaces the resolved one.
                        val target = session.parameters.get("_ProxyTarget_")!![0]
                        Logger.i("reset uri $target")
                        location = target!!
                        return handleSegment(location.split("\\?".toRegex()).toTypedArray()[0], location, range, actualHeaders)
                    }
                    // The key passed is the location cut at the first '?', while the full location
                    // is what gets fetched.
                    return handleSegment(location.split("\\?".toRegex()).toTypedArray()[0], location, range, actualHeaders)
                }
            }

            var response: ResponseData? = null
            if (AppLogger.isLoggable()) {
                Logger.d("handle m3u8 file")
            }
            // After a redirect with no master-playlist levels recorded, the request goes to the
            // redirected playlist URL held in originalURL.
            if (m3u8Redirected && mediaListUrls.size == 0) {
                url = originalURL!!
            }
            var destinationUrl = url.toString()
            // An unknown URL is treated as level 0, as with a lone media playlist; the level is
            // published to ChannelClient and given to the parser.
            var index = mediaListUrls.indexOf(destinationUrl)
            if (index < 0) {
                index = 0
            }
            ChannelClient.level=index
            try {
                val requestStart = System.currentTimeMillis()
                val playlistUrl = Regex("\\?").split(destinationUrl)[0]
                // With playlist sharing on and a tracker present, a peer copy is used when one
                // exists, and the network is the fallback.
                response = if (config.isSharePlaylist && tracker != null) {
                    requestPlaylistFromPeer(destinationUrl, playlistUrl)
                        ?: requestFromNetwork(destinationUrl, range)
                } else {
                    requestFromNetwork(destinationUrl, range)
                }
                // A non-2xx playlist reply is reported as an HTTP error and relayed to the player
                // unchanged, without being parsed.
                if (response.status.requestStatus < 200 || response.status.requestStatus >= 300) {
                    val ex = EngineException("request m3u8 failed")
                    EventDispatcher.getInstance().dispatchHttpError(ex)
                    Logger.w("m3u8 response status ${response.status} content " + String(response.data))
                    return newFixedLengthResponse(
                        response.status, response.contentType, ByteArrayInputStream(response.data),
                        response.data.size.toLong()
                    )
                }
                val requestEnd = System.currentTimeMillis()
                if (AppLogger.isLoggable()) {
                    Logger.d("request m3u8 take " + (requestEnd - requestStart) + " ms")
                }
                // A different final URL means the origin redirected; it becomes originalURL, so
                // later relative paths resolve against it.
                if (destinationUrl != response.responseUrl) {
                    Logger.i("m3u8 request redirected to " + response.responseUrl)
                    originalURL = URL(response.responseUrl)
                    destinationUrl = originalURL.toString()
                    m3u8Redirected = true
                }

                // The parsed and rewritten content is the intercepted playlist, while peers are
                // sent the raw response body.
                val playlistData = config.hlsInterceptor.interceptPlaylist(response.data, destinationUrl)
                val playlist = playlistParser.parse(destinationUrl, playlistData, index)
                if (playlist is MasterPlaylist) {
                    // Level URLs are appended in playlist order; their positions are the indices
                    // looked up above.
                    for (mediaPlaylistUrl in playlist.mediaPlaylistUrls) {
                        mediaListUrls.add(mediaPlaylistUrl.toString())
                    }
                    multiBitrate = playlist.mediaPlaylistUrls.size > 1
                } else if (playlist is MediaPlaylist) {
                    if (!multiBitrate) {
                        // With a single level, the media playlist's base URI becomes the base for
                        // resolving its segment paths.
                        originalURL = URL(playlist.baseUri)
                    }
                    isLive = !playlist.hasEndTag
                    targetDurationMs = playlist.targetDurationUs / 1000
                    initializationSegmentUri = playlist.initializationSegmentUri
                    // Entries already cached are kept, so only segments new in this refresh are
                    // added.
                    if (isLive) {
                        for ((key, value) in playlist.uriToSegmentMap) {
                            if (segmentMapLive[key] == null) {
                                segmentMapLive.put(key, value)
                            }
                        }
                        if (config.isSharePlaylist && tracker != null) {
                            // The sequence number sent along is the last one listed: mediaSequence
                            // plus segment count minus one, e.g. 100 + 6 - 1 = 105.
                            tracker!!.mediaSession!!.broadcastPlaylist(playlistUrl, String(response.data), playlist.mediaSequence + playlist.uriToSegmentMap.size - 1L)
                        }
                    } else {
                        // VOD publishes its sequence range and target duration to ChannelClient
                        // once the full list is known.
                        ChannelClient.endSn = playlist.endSN
                        ChannelClient.startSn = playlist.mediaSequence
                        ChannelClient.targetDurationMs = targetDurationMs
                        Logger.i("startSN " + playlist.mediaSequence + " endSN " + playlist.endSN)
                        segmentMapVod.putAll(playlist.uriToSegmentMap)
                    }
                    // The tracker is created on the first media playlist when P2P is enabled,
                    // under a lock on ChannelClient's class.
                    if (tracker == null && config.isP2pEnabled ) {
                        synchronized(ChannelClient::class.java) {
                            initTracker(multiBitrate, isLive)
                        }
                    }
                }
                val parseEnd = System.currentTimeMillis()
                if (AppLogger.isLoggable()) {
                    Logger.d("parse m3u8 take " + (parseEnd - requestEnd) + " ms")
                }
                // After a redirect, the media-playlist rewrite receives originalURL and the init
                // segment URI; otherwise the master rewrite receives only the content.
                val rewritedContent = if (m3u8Redirected) {
                    Logger.d("redirectedRewrite originalLocation $originalURL")
                    M3u8Rewriter.rewriteMediaPlaylist(playlistData, originalURL, initializationSegmentUri)
                } else {
                    M3u8Rewriter.rewriteMasterPlaylist(playlistData)
                }
                val rewriteEnd = System.currentTimeMillis()
                if (AppLogger.isLoggable()) {
                    Logger.d("rewrite m3u8 take " + (rewriteEnd - parseEnd) + " ms")
                }
                if (AppLogger.isLoggable()) {
                    Logger.d("response m3u8 status " + response.status + " contentType " + response.contentType + " length " + rewritedContent.size)
                }
                // The rewritten body keeps the origin's status and content type.
                return newFixedLengthResponse(
                    response.status, response.contentType, ByteArrayInputStream(rewritedContent),
                    rewritedContent.size.toLong()
                )
            } catch (e: IOException) {
                // If a reply was already received, its raw body is returned as text with its
                // status; if the failure came before any reply, the answer is 503.
                e.printStackTrace()
                if (e.message != null) {
                    Logger.e(e.message!!)
                }
                if (response != null) {
                    return newFixedLengthResponse(response.status, response.contentType, String(response.data))
                }
                return newFixedLengthResponse(Status.SERVICE_UNAVAILABLE, "", "")
            }
        }
    }

  // Segments of live playlists, keyed by segment URI
  private class M3u8LruCache : LruCache<String, MediaPlaylist.PlaylistSegment>(Int.MAX_VALUE)
}
