/*
 * Wraps an OkHttp response body so that its bytes are read through a ChunkingSource, which is
 * given this wrapper and so can reach progressListener. Content length and content type are passed
 * straight through from the wrapped body.
 */
package hls.segment

import app.loader.ChunkingSource
import java.nio.ByteBuffer
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.buffer

/**
 * Delegates to [responseBody], reading its source through a [ChunkingSource].
 */
class ProgressResponseBody(val responseBody: ResponseBody, progressListener: ProgressListener) :
  ResponseBody() {
  val progressListener: ProgressListener
  var bufferedSource: BufferedSource? = null
  interface ProgressListener {
    fun onContentLength(contentLength: Long)
    fun onBuffer(buffer: ByteBuffer, done: Boolean)
  }

  override fun source(): BufferedSource {
    // The buffered source is built on the first call and then reused, so repeated source() calls
    // share one buffer and the wrapped source is read only through the ChunkingSource.
    if (bufferedSource == null) {
      bufferedSource = ChunkingSource(this, responseBody.source()).buffer()
    }
    return bufferedSource!!
  }

  override fun contentLength(): Long {
    return responseBody.contentLength()
  }

  override fun contentType(): MediaType? {
    return responseBody.contentType()
  }

  init {
    this.progressListener = progressListener
  }
}
