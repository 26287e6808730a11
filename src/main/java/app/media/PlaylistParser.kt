/*
 * Parses HLS playlist bytes line by line in one pass, collecting variant URLs for a master
 * playlist and segment keys with durations for a media playlist. Tags set state that the next URI
 * line consumes: #EXT-X-STREAM-INF marks that URI as a variant, while #EXTINF and #EXT-X-BYTERANGE
 * give the next segment its duration and range and are reset after it. The result type is chosen
 * only after the loop, so input that mixes both kinds comes back as a master playlist and its
 * segments are dropped.
 */
package app.media

import app.cache.net.LineReader
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.util.ArrayDeque

class PlaylistParser {

    /**
     * Returns a [MasterPlaylist] when any #EXT-X-STREAM-INF is present, else a [MediaPlaylist]
     * whose segments carry [level].
     */
    @Throws(IOException::class)
    fun parse(url: String, data: ByteArray, level: Int): HlsPlaylist {
        val reader = LineReader(
            ArrayDeque(),
            BufferedReader(
                InputStreamReader(ByteArrayInputStream(data))
            )
        )
        // A url that is not absolute makes URL throw MalformedURLException, which is an
        // IOException, before any line is read.
        val baseUrl = URL(url)
        val variants = ArrayList<URL>()
        val keys = ArrayList<String>()
        val durations = ArrayList<Long>()
        var isMaster = false
        var streamInf = false
        var mediaSequence = 0L
        var targetDurationUs = 0L
        var hasEndTag = false
        var initializationSegmentUri: String? = null
        var durationUs = 0L
        var byteRange: String? = null
        // Where a BYTERANGE without @offset starts: the end of the previous ranged segment, or 0
        // at first.
        var nextOffset = 0L
        // A tag value that is not a number is malformed input, reported as the IOException callers expect.
        try {
            while (reader.hasNextLine()) {
                val line = reader.nextLine()
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    isMaster = true
                    streamInf = true
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    // Tags are matched by prefix, so a value with text after the number fails
                    // toLong and comes out as IOException.
                    mediaSequence = line.substringAfter(':').trim().toLong()
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    // The tag holds whole seconds, stored here in microseconds: 6 becomes
                    // 6,000,000.
                    targetDurationUs = line.substringAfter(':').trim().toLong() * 1000000L
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    hasEndTag = true
                } else if (line.startsWith("#EXT-X-MAP:")) {
                    // The quoted URI attribute is stored as written, not resolved against baseUrl.
                    initializationSegmentUri = line.substringAfter("URI=\"").substringBefore('"')
                } else if (line.startsWith("#EXTINF:")) {
                    // The value before the comma may be fractional: #EXTINF:5.005, gives 5,005,000
                    // µs.
                    durationUs = (line.substringAfter(':').substringBefore(',').trim().toDouble() * 1000000).toLong()
                } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                    byteRange = line.substringAfter(':').trim()
                } else if (!line.startsWith("#")) {
                    val uri = URL(baseUrl, line)
                    if (streamInf) {
                        variants.add(uri)
                        // Cleared, so that only the URI right after each STREAM-INF counts as a
                        // variant.
                        streamInf = false
                    } else {
                        // The query is left out of the key, so seg1.ts?t=1 and seg1.ts?t=2 give
                        // the same key.
                        var key = uri.toString().substringBefore('?')
                        // "n@o" is n bytes from offset o; without "@o" the range follows the previous one.
                        byteRange?.let {
                            val length = it.substringBefore('@').toLong()
                            val offset = if (it.contains('@')) it.substringAfter('@').toLong() else nextOffset
                            // 1000@500 gives |bytes=500-1499, and a following 200 with no offset
                            // gives |bytes=1500-1699.
                            key = "$key|bytes=$offset-${offset + length - 1}"
                            nextOffset = offset + length
                        }
                        keys.add(key)
                        durations.add(durationUs)
                        // Reset, so a segment without its own #EXTINF gets duration 0 and no range
                        // rather than the previous segment's.
                        durationUs = 0L
                        byteRange = null
                    }
                }
            }
        } catch (e: NumberFormatException) {
            throw IOException("malformed playlist: ${e.message}", e)
        }
        if (isMaster) {
            return MasterPlaylist(url, variants)
        }
        // LinkedHashMap keeps playlist order. A key that appears twice keeps its first position
        // but takes the later sequence number and duration, while segmentCount still counts both.
        val segments = LinkedHashMap<String, MediaPlaylist.PlaylistSegment>()
        for (i in keys.indices) {
            // Sequence numbers are assigned by position: the i-th URI gets mediaSequence + i.
            segments[keys[i]] = MediaPlaylist.PlaylistSegment(mediaSequence + i, durations[i], level)
        }
        return MediaPlaylist(url, mediaSequence, targetDurationUs, hasEndTag, initializationSegmentUri, segments, keys.size)
    }
}
