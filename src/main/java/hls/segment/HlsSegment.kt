/*
 * Describes one HLS media segment by level, sequence number, URL and optional byte range. Its
 * segment id is built from those values by the config's id generator when the object is
 * constructed, and the content type falls back to a shared default.
 */
package hls.segment

import app.download.piece.ProxyConfig

open class HlsSegment constructor(level: Int, sn: Long, urlString: String, range: String?,
                             config: ProxyConfig) : Segment(sn,
  config.segIdGenerator.generateSegId(level.toString(), sn, urlString, range), level) {
  var duration = 0f
  var urlString: String = urlString
  var range: String? = range

  constructor() : this(0, 0L, "", null, ProxyConfig.Builder().build())

  override var contentType: String?
    get() = super.contentType ?: contentTypeDefault
    set(contentType) {
      super.contentType = contentType
    }

  override fun toString(): String {
    return "HlsSegment{" + ", SN=" + sn + ", segId='" + segId + '\'' +
      ", duration=" + duration + '}'
  }

  companion object {
    // Returned as the content type when none has been set on the segment
    @JvmStatic
    var contentTypeDefault = "video/mp2t"
  }
}
