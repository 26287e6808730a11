/*
 * Rewrites HLS playlists held as bytes so their URIs point at a proxy, reading them line by line
 * and rebuilding the text with a newline after each line. The master rewrite turns absolute http
 * URIs into path plus query, carrying the normalized original in _ProxyOrigin_. The media rewrite
 * gives segment and EXT-X-MAP URIs the same shape, carrying the original in _ProxyTarget_. Both
 * return the input bytes unchanged as soon as they reach an #EXT-X-STREAM-INF line.
 */
package app.media

import app.cache.net.LineReader
import app.cache.net.UriUtils
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayDeque
import java.util.Locale

object M3u8Rewriter {

    /**
     * Return a modified m3u8, which is rewritten to proxy smoothly.
     *
     * @param m3u8
     * The original m3u8.
     * @return The modified m3u8.
     */
    @Throws(IOException::class)
    fun rewriteMasterPlaylist(m3u8: ByteArray): ByteArray {
        val reader = LineReader(
            ArrayDeque(),
            BufferedReader(
                InputStreamReader(ByteArrayInputStream(m3u8))
            )
        )

        val m3u8Builder = StringBuilder()
        // Records whether an absolute URI has been rewritten, because a relative URI seen before
        // that makes the method return the original bytes.
        var modified = false
        while (reader.hasNextLine()) {
            val line = reader.nextLine()
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                return m3u8
            } else if (!line.startsWith("#")) {
                // The prefix check also matches https URIs.
                if (line.startsWith("http")) {
                    val absoluteLine = URL(line.trim { it <= ' ' })
                    val httpParam = URLEncoder.encode(
                        UriUtils.normalize(absoluteLine).toString(),
                        "UTF-8"
                    )
                    val path = absoluteLine.path
                    val query = absoluteLine.query
                    val relativeLine = if (query != null) {
                        String.format(Locale.ENGLISH, "%s?%s&_ProxyOrigin_=%s", path, query, httpParam)
                    } else {
                        String.format(Locale.ENGLISH, "%s?_ProxyOrigin_=%s", path, httpParam)
                    }
                    m3u8Builder.append(relativeLine)
                    modified = true
                } else {
                    // A relative URI after an absolute one is copied unchanged.
                    if (!modified) {
                        return m3u8
                    }
                    m3u8Builder.append(line)
                }
            } else {
                m3u8Builder.append(line)
            }
            m3u8Builder.append("\n")
        }
        // The result is UTF-8 encoded and always ends with a newline, even when the input did not.
        return m3u8Builder.toString().toByteArray()
    }

    /**
     * Return a modified m3u8, which is rewritten to proxy segments.
     *
     * @param m3u8
     * The original m3u8.
     * @return The modified m3u8.
     */
    @Throws(IOException::class)
    fun rewriteMediaPlaylist(m3u8: ByteArray, baseUrl: URL?, initSegmentUri: String?): ByteArray {
        val reader = LineReader(
            ArrayDeque(),
            BufferedReader(
                InputStreamReader(ByteArrayInputStream(m3u8))
            )
        )
        val m3u8Builder = StringBuilder()
        while (reader.hasNextLine()) {
            val line = reader.nextLine()
            // Every URI branch assigns these values before the shared append at the end of the
            // loop, while plain comment lines take the continue path instead.
            val absoluteUrl: URL
            val httpParam: String
            val relativeLine: String
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                return m3u8
            } else if (line.startsWith("#EXT-X-MAP")) {
                // The whole tag is replaced by a URI built from initSegmentUri resolved against
                // baseUrl, so the tag's own URI and other attributes are not kept.
                absoluteUrl = URL(baseUrl, initSegmentUri)
                // The whole resolved URL is encoded here, so the target keeps its scheme and host.
                httpParam = URLEncoder.encode(absoluteUrl.toString(), "UTF-8")
                val absolutePath = absoluteUrl.path
                val query = absoluteUrl.query
                relativeLine = if (query != null) {
                    String.format(Locale.ENGLISH, "#EXT-X-MAP:URI=\"%s?%s&_ProxyTarget_=%s\"", absolutePath, query, httpParam)
                } else {
                    String.format("#EXT-X-MAP:URI=\"%s?_ProxyTarget_=%s\"", absolutePath, httpParam)
                }
            } else if (!line.startsWith("#")) {
                // Trimming removes spaces and control characters from both ends before the prefix
                // check.
                val uri = line.trim { it <= ' ' }
                if (uri.startsWith("http")) {
                    absoluteUrl = URL(uri)
                    // Unlike the master rewrite, the raw trimmed URI is encoded without
                    // normalizing it.
                    httpParam = URLEncoder.encode(uri, "UTF-8")
                    val absolutePath = absoluteUrl.path
                    val query = absoluteUrl.query
                    relativeLine = if (query != null) {
                        String.format(Locale.ENGLISH, "%s?%s&_ProxyTarget_=%s", absolutePath, query, httpParam)
                    } else {
                        String.format(Locale.ENGLISH, "%s?_ProxyTarget_=%s", absolutePath, httpParam)
                    }
                } else {
                    absoluteUrl = URL(baseUrl, uri)
                    httpParam = URLEncoder.encode(absoluteUrl.toString(), "UTF-8")
                    val query = absoluteUrl.query
                    relativeLine = if (query != null) {
                        String.format(Locale.ENGLISH, "%s?%s&_ProxyTarget_=%s", uri, query, httpParam)
                    } else {
                        String.format(Locale.ENGLISH, "%s?_ProxyTarget_=%s", uri, httpParam)
                    }
                }
            } else {
                // Tags other than EXT-X-MAP are copied as they stand.
                m3u8Builder.append(line)
                m3u8Builder.append("\n")
                continue
            }
            m3u8Builder.append(relativeLine)
            m3u8Builder.append("\n")
        }
        return m3u8Builder.toString().toByteArray()
    }

}
