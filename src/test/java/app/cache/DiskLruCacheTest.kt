/*
 * The first test traces LRU order under a 250-byte limit with 100-byte entries: reads and commits
 * make an entry recent, and a commit that passes the limit evicts the least recent one and tells
 * entryRemovedListener. The second test overfills a SegmentCache disk and checks what is evicted,
 * reported and read back.
 */
package app.cache

import app.download.piece.ProxyConfig
import app.listener.EntryRemovedListener
import hls.segment.HlsSegment
import hls.segment.Segment
import hls.segment.SegmentCache
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiskLruCacheTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun evictsTheLeastRecentlyUsedBeyondMaxSizeAndReportsIt() {
        val dir = tmp.newFolder()
        File(dir, "stale.0").writeText("from an earlier run")
        val cache = DiskLruCache.open(dir, 1, 1, 250)
        // open deletes files in the directory that it does not track.
        assertFalse(File(dir, "stale.0").exists())
        val removed = ArrayList<String>()
        cache.entryRemovedListener = object : EntryRemovedListener {
            override fun onEntryRemoved(key: String) { removed.add(key) }
        }
        fun write(editor: DiskLruCache.Editor) = editor.newOutputStream(0).use { it.write(ByteArray(100) { 7 }) }
        fun put(key: String) = cache.edit(key)!!.also { write(it) }.commit()
        put("a")
        put("b")
        val c = cache.edit("c")!!
        // A key that is already being edited cannot get a second editor.
        assertNull(cache.edit("c"))
        write(c)
        // Data that is written but not yet committed cannot be read.
        assertNull(cache.get("c"))
        // Reading a makes b the least recently used entry.
        cache.get("a")
        c.commit()
        // 300 bytes > 250: b, the least recently used, goes.
        assertEquals(listOf("b"), removed)
        assertNull(cache.get("b"))
        assertFalse(File(dir, "b.0").exists())
        // a survived with its full 100 bytes, and this read also makes it more recent than c.
        assertEquals(100, cache.get("a")!!.inputStreams[0].use { it.readBytes() }.size)
        put("d")
        // a, c and d total 300 again, so c, now the least recent, is evicted.
        assertEquals(listOf("b", "c"), removed)
    }

    @Test
    fun segmentCacheReportsDiskEvictionsWithTheSegmentsIds() {
        val config = ProxyConfig()
        val evicted = ArrayList<String>()
        // With a 450000-byte disk limit, two 200000-byte segments fit (400000 bytes) and the third
        // forces an eviction.
        val cache = SegmentCache(1, 450000, tmp.newFolder())
        cache.listener = object : SegmentCache.EvictionListener {
            override fun onMemoryEvicted(SN: Long, segId: String, level: Int) {}
            override fun onDiskEvicted(SN: Long, segId: String, level: Int) { evicted.add("$level $SN $segId") }
            override fun onSegmentStored(segId: String, segment: Segment) {}
        }
        // Each segment's bytes are offset by its sn, so assertArrayEquals can tell the segments
        // apart.
        val data = (1L..3L).map { sn -> ByteArray(200000) { (it + sn).toByte() } }
        for (sn in 1L..3L) {
            cache.putSegment("0-$sn", HlsSegment(0, sn, "http://o/$sn.ts", null, config).apply { this.data = data[sn.toInt() - 1] })
        }
        // The oldest segment goes, reported as level, then SN, then segId.
        assertEquals(listOf("0 1 0-1"), evicted)
        assertTrue(cache.diskFull)
        assertFalse(cache.hasSegment("0-1"))
        // Memory holds one segment, so 0-2 is read back from disk.
        assertArrayEquals(data[1], cache.getSegment("0-2")!!.data)
        // A memory limit of 0 makes a disk-only cache.
        val diskOnly = SegmentCache(0, 450000, tmp.newFolder())
        diskOnly.putSegment("0-1", HlsSegment(0, 1, "http://o/1.ts", null, config).apply { this.data = data[0] })
        assertArrayEquals(data[0], diskOnly.getSegment("0-1")!!.data)
    }
}
