/*
 * Fetches one HLS segment asynchronously with OkHttp and reports the whole body, or an error code,
 * to the SegmentListener. When progress is requested, a network interceptor wraps the body in
 * ProgressResponseBody. Reading that body then streams pieces into a SegmentBroadcaster, so its
 * subscribers get data before the download ends. The broadcaster is created lazily on the
 * content-length callback, and only when the callback is also a BroadcastReceiver. Without one,
 * the progress listener ignores all pieces.
 */
package app.loader

import app.cache.net.HttpClient
import app.download.piece.SegmentListener
import app.logging.AppLogger
import com.orhanobut.logger.Logger
import hls.segment.BroadcastReceiver
import hls.segment.HlsSegment
import hls.segment.ProgressResponseBody
import java.io.IOException
import java.nio.ByteBuffer
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Swaps the response body for a progress-reporting wrapper, so the bytes reach the listener as the
 * caller reads the body.
 */
private fun fetchWithListener(listener: ProgressResponseBody.ProgressListener, chain: Interceptor.Chain): Response {
    val originalResponse = chain.proceed(chain.request())
    val builder: Response.Builder = originalResponse.newBuilder()
    val body: ResponseBody = originalResponse.body!!
    return builder.body(ProgressResponseBody(body, listener)).build()
}

fun cancelAllRequests() {
    Logger.w("cancelAllRequests")
    // Clients built with newBuilder from this client share its dispatcher and are cancelled too,
    // but other custom factories are not.
    HttpClient.instance.client.dispatcher.cancelAll();
}

fun loadSegment(
    segment: HlsSegment,
    headers: Map<String, String>?,
    callback: SegmentListener,
    customClientOrFactory: Call.Factory?,
    useProgressListener: Boolean
   ) {

    val urlString = segment.urlString
    val sn = segment.sn
    val level = segment.level
    val segId = segment.segId

    var logString = "httploader load segment url: $urlString"
    if(headers != null && headers.containsKey("Range")) {
        logString += " range ${headers["Range"]}"
    }

    if(AppLogger.isLoggable()) {
        Logger.d(logString)
    }

    var segmentBroadcaster: SegmentBroadcaster? = null
    var progressListener: ProgressResponseBody.ProgressListener = object :
            ProgressResponseBody.ProgressListener {
        override fun onBuffer(buffer: ByteBuffer, done: Boolean) {
            segmentBroadcaster?.let { broadcaster ->
                synchronized(broadcaster) {
                    // Empty buffers are neither stored nor forwarded.
                    if(buffer.hasRemaining() == false) {
                        return
                    }
                    // The piece is stored before it is forwarded, so a later subscribe can replay
                    // it.
                    broadcaster.buffers.add(buffer)

                    if(done)
                        broadcaster.finished = true

                    synchronized(broadcaster.handlers) {
                        // Each handler gets its own duplicate, so one handler's reads don't move
                        // another's position.
                        broadcaster.handlers.forEach { handler ->
                                handler.onBuffer(buffer.duplicate(), broadcaster.finished)
                        }
                    }

                    // After the final piece the handlers are dropped, and destroy on a finished
                    // broadcaster then does nothing.
                    if(broadcaster.finished) {
                        broadcaster.handlers.clear()
                    }
                }

            }

        }

        override fun onContentLength(contentLength: Long) {
            if(segmentBroadcaster == null && callback is BroadcastReceiver) {
                segmentBroadcaster = SegmentBroadcaster(sn, level, segId, contentLength.toInt())
                callback.onBuilderCreated(segmentBroadcaster!!)
            }
        }

    }

    var callFactory = customClientOrFactory
    // A Call.Factory that is not an OkHttpClient is used as given, with no progress interceptor.
    if(customClientOrFactory == null || customClientOrFactory is OkHttpClient) {
        var customClient: OkHttpClient? = customClientOrFactory
        if(customClient == null ) {
            customClient = HttpClient.instance.client
        }


        callFactory = customClient
        if(useProgressListener) {
            // A derived client carries the interceptor, so the shared client stays unchanged for
            // other requests.
            val builder = customClient.newBuilder()
            builder.addNetworkInterceptor(Interceptor { chain: Interceptor.Chain -> fetchWithListener(progressListener, chain) })
            callFactory = builder.build()
        }

    }

    // noStore keeps the segment out of the HTTP cache, both for lookup and for storage.
    var requestBuilder = Request.Builder().url(urlString).removeHeader("User-Agent").cacheControl(
        CacheControl.Builder().noStore().build()
    ).method("GET", null);

    if(headers != null) {
        for (entry in headers.entries) {
            requestBuilder = requestBuilder.addHeader(entry.key, entry.value);
        }
    }

    callFactory!!.newCall(
        requestBuilder.build()
    ).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            // Code 0 marks a failure with no HTTP status.
            callback.onSegmentError(segId, 0, false)
        }

        override fun onResponse(call: Call, response: Response) {
            // An error status is a failure with that status, not segment data.
            if (!response.isSuccessful) {
                response.close()
                callback.onSegmentError(segId, response.code, false)
                return
            }
            try {
                val contentType = response.header("content-type", HlsSegment.contentTypeDefault)
                val body = response.body!!
                // The whole body is read into memory here, and with the interceptor this read is
                // what drives the onBuffer calls.
                val responseBodyBytes = body.bytes()
                if(AppLogger.isLoggable()) {
                    Logger.d("ts request response ${responseBodyBytes.size} segId $segId")
                }
                response.body?.close()
                // For a cancelled call the data is dropped silently, with no success or error
                // callback.
                if(call.isCanceled() == false) {
                    callback.onSegmentLoaded(responseBodyBytes, contentType!!)
                }
            } catch (ex: java.io.IOException) {
                ex.printStackTrace()
                callback.onSegmentError(segId, response.code, false)
            }

        }
    })
}
