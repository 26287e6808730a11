/*
 * Feeds PlaylistParser.parse a playlist URL, its bytes and a level, and checks whether a
 * MasterPlaylist or a MediaPlaylist comes back. Master parsing keeps only the EXT-X-STREAM-INF
 * variant URIs, resolved against the playlist URL. Media parsing yields the sequence numbers, the
 * target duration in microseconds, and a segment map. That map is keyed by resolved URI with the
 * query dropped and any byte range appended, and it keeps playlist order.
 */
package app.media

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaylistParserTest {
    private val parser = PlaylistParser()

    @Test
    fun masterPlaylistListsVariantsResolvedAgainstItsUrl() {
        val master = "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",URI=\"audio/index.m3u8\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8?sig=1\n" +
            "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=100000,URI=\"iframe.m3u8\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2000000\n\nhttps://cdn.test/high/index.m3u8\n"
        // The audio rendition and I-frame URIs are not listed, and the blank line before the
        // second variant is skipped. The relative variant keeps its "?sig=1".
        val playlist = parser.parse("http://origin.test/vod/master.m3u8", master.toByteArray(), 0)
        assertTrue(playlist is MasterPlaylist)
        assertEquals(listOf("http://origin.test/vod/low/index.m3u8?sig=1", "https://cdn.test/high/index.m3u8"),
            (playlist as MasterPlaylist).mediaPlaylistUrls.map { it.toString() })
    }

    @Test
    fun mediaPlaylistKeysSegmentsByUriWithoutQueryAndByteRange() {
        val media = "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:100\n" +
            "#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"720@0\"\n" +
            "#EXTINF:5.5,first\n#EXT-X-BYTERANGE:1000@720\nmain.mp4?sig=1\n" +
            "#EXTINF:6.0,\n#EXT-X-BYTERANGE:2000\nmain.mp4?sig=1\n" +
            "#EXTINF:4.25,\nhttps://cdn.test/other/seg.m4s?x=y\n"
        // The level 2 passed here ends up on every segment.
        val live = parser.parse("http://origin.test/vod/v1/index.m3u8?auth=z", media.toByteArray(), 2) as MediaPlaylist
        assertEquals("http://origin.test/vod/v1/index.m3u8?auth=z", live.baseUri)
        // The base URI keeps its query, and the media sequence comes from EXT-X-MEDIA-SEQUENCE.
        assertEquals(100L, live.mediaSequence)
        // A target duration of 6 seconds becomes 6000000 microseconds.
        assertEquals(6000000L, live.targetDurationUs)
        assertFalse(live.hasEndTag)
        assertEquals("init.mp4", live.initializationSegmentUri)
        // With three segments, endSN = 100 + 3 - 1 = 102.
        assertEquals(102L, live.endSN)
        // A range without "@offset" follows the previous one.
        assertEquals(listOf("http://origin.test/vod/v1/main.mp4|bytes=720-1719",
            "http://origin.test/vod/v1/main.mp4|bytes=1720-3719", "https://cdn.test/other/seg.m4s"),
            live.uriToSegmentMap.keys.toList())
        // The keys come from "1000@720", which gives bytes 720-1719, and the bare "2000", which
        // starts at 1720 and gives 1720-3719. So two segments from the same file stay distinct.
        // Sequence numbers count up from 100.
        assertEquals(listOf(100L, 101L, 102L), live.uriToSegmentMap.values.map { it.segmentMediaSequence })
        // EXTINF 5.5 becomes 5500000 microseconds.
        assertEquals(listOf(5500000L, 6000000L, 4250000L), live.uriToSegmentMap.values.map { it.durationUs })
        assertTrue(live.uriToSegmentMap.values.all { it.level == 2 })

        val vod = parser.parse("http://origin.test/vod/v1/index.m3u8",
            "#EXTM3U\n#EXTINF:2,\n../a.ts\n#EXT-X-ENDLIST\n".toByteArray(), 0) as MediaPlaylist
        assertTrue(vod.hasEndTag)
        assertEquals(0L, vod.mediaSequence)
        assertEquals(0L, vod.endSN)
        assertEquals(setOf("http://origin.test/vod/a.ts"), vod.uriToSegmentMap.keys)
    }
}
