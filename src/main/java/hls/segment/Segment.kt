/*
 * Identity (sn, segId, level) is fixed at construction, the response fields are set later, and
 * length is 0 while data is null.
 */
package hls.segment

/**
 * A loaded segment: its body, content type, HTTP status and headers. Cached with
 * ObjectOutputStream, so every field is Serializable.
 */
open class Segment(val sn: Long, val segId: String, val level: Int) : java.io.Serializable {
    open var contentType: String? = null
    var data: ByteArray? = null
    var statusCode: Int = 0
    var headers: Map<String, String>? = null
    val length: Int
        get() = data?.size ?: 0
}
