/*
 * Success carries the body with its content type; failure names the segment and gives an error
 * code.
 */
package app.download.piece

/**
 * Result of an HTTP segment load.
 */
interface SegmentListener {
    fun onSegmentLoaded(body: ByteArray, contentType: String)
    fun onSegmentError(segId: String, errCode: Int, tooManyErrors: Boolean)
}
