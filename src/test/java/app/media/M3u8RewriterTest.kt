/*
 * Checks M3u8Rewriter's two rewrites against exact expected output. rewriteMasterPlaylist turns
 * absolute URIs into proxy paths with a _ProxyOrigin_ parameter holding the URL-encoded scheme,
 * host and port. rewriteMediaPlaylist resolves every URI, including the EXT-X-MAP init segment,
 * against a base URL and carries the full resolved URL as _ProxyTarget_. Inputs that must stay
 * unchanged have to come back as the very same array, which assertSame checks.
 */
package app.media

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.net.MalformedURLException
import java.net.URL

class M3u8RewriterTest {

    @Test
    fun rewriteMasterPlaylistPointsAbsoluteUrisAtTheProxyWithTheirOrigin() {
        val master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhttp://cdn.test/low.m3u8\n".toByteArray()
        // A playlist with only a STREAM-INF variant comes back as the same array.
        assertSame(master, M3u8Rewriter.rewriteMasterPlaylist(master))
        // A relative URI before any absolute one leaves the playlist as it is.
        val relative = "#EXTM3U\n#EXTINF:4,\ns1.ts\n#EXTINF:4,\nhttp://cdn.test/s2.ts\n".toByteArray()
        assertSame(relative, M3u8Rewriter.rewriteMasterPlaylist(relative))

        val media = "#EXTM3U\n#EXTINF:4,\nhttp://cdn.test:8080/a/s1.ts?k=v\n\n#EXTINF:4,\n" +
            "https://cdn.test/a/s2.ts\n#EXTINF:4,\ns3.ts\n#EXT-X-ENDLIST"
        // The URI with port 8080 keeps its path and query and gains "&_ProxyOrigin_=" with the
        // encoded scheme, host and port. The blank line is dropped, the relative s3.ts after the
        // absolute URIs is kept, and a final newline is added.
        assertEquals("#EXTM3U\n#EXTINF:4,\n/a/s1.ts?k=v&_ProxyOrigin_=http%3A%2F%2Fcdn.test%3A8080\n#EXTINF:4,\n" +
            "/a/s2.ts?_ProxyOrigin_=https%3A%2F%2Fcdn.test\n#EXTINF:4,\ns3.ts\n#EXT-X-ENDLIST\n",
            String(M3u8Rewriter.rewriteMasterPlaylist(media.toByteArray())))
    }

    @Test
    fun rewriteMediaPlaylistCarriesEachResolvedUriAsTarget() {
        val base = URL("http://origin.test/live/index.m3u8")
        val media = "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"720@0\"\n#EXTINF:4,\n" +
            "https://cdn.test/x/s1.ts?t=9\n#EXTINF:4,\nhttps://cdn.test/x/s2.ts\n#EXTINF:4,\nsub/s3.ts\n"
        // init.mp4 becomes /live/init.mp4 and sub/s3.ts keeps its relative form, but both targets
        // are fully resolved. The target of s1 includes its encoded query "?t=9".
        assertEquals("#EXTM3U\n#EXT-X-MAP:URI=\"/live/init.mp4?_ProxyTarget_=http%3A%2F%2Forigin.test%2Flive%2Finit.mp4\"\n" +
            "#EXTINF:4,\n/x/s1.ts?t=9&_ProxyTarget_=https%3A%2F%2Fcdn.test%2Fx%2Fs1.ts%3Ft%3D9\n" +
            "#EXTINF:4,\n/x/s2.ts?_ProxyTarget_=https%3A%2F%2Fcdn.test%2Fx%2Fs2.ts\n" +
            "#EXTINF:4,\nsub/s3.ts?_ProxyTarget_=http%3A%2F%2Forigin.test%2Flive%2Fsub%2Fs3.ts\n",
            String(M3u8Rewriter.rewriteMediaPlaylist(media.toByteArray(), base, "init.mp4")))

        val master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow.m3u8\n".toByteArray()
        // A master playlist passed to the media rewriter is returned as the same array.
        assertSame(master, M3u8Rewriter.rewriteMediaPlaylist(master, base, null))
        try {
            // A null base can't resolve a relative URI, so the call throws MalformedURLException.
            M3u8Rewriter.rewriteMediaPlaylist("#EXTINF:4,\ns1.ts\n".toByteArray(), null, null)
            throw AssertionError("a relative URI needs a base URL")
        } catch (expected: MalformedURLException) {
        }
    }
}
