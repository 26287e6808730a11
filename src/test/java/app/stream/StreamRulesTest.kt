/*
 * Unit checks on small helpers, each built directly with no network: SegmentTracker states,
 * pruning and snapshots; RefCounter counts per bucket; DestroyerRegistry replacement and destroy
 * by key; and the 64000-byte cuts made by BufferUtils.splitIntoChunks.
 */
package app.stream

import app.download.piece.Destroyer
import hls.segment.SegmentState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamRulesTest {
    @Test
    fun segmentTrackerStatesPruningAndSnapshots() {
        // A METADATA snapshot loads every id as COMPLETE; negative levels are skipped.
        val tracker = SegmentTracker(true, mapOf(0 to arrayOf(3L, 30L), -1 to arrayOf(4L)))
        assertTrue(tracker.hasState(3, 0) && tracker.hasState(30, 0, SegmentState.COMPLETE))
        assertFalse(tracker.hasState(4, -1))
        tracker.mark(7, 1, SegmentState.PARTIAL_REVERSE)
        // A COMPLETE id counts as ready for a PARTIAL_FORWARD request, while id 7, marked
        // PARTIAL_REVERSE, is ready only when PARTIAL_REVERSE is asked for.
        assertTrue(tracker.isReady(3, 0, SegmentState.PARTIAL_FORWARD))
        assertFalse(tracker.isReady(7, 1, SegmentState.PARTIAL_FORWARD))
        assertTrue(tracker.isReady(7, 1, SegmentState.PARTIAL_REVERSE))
        // Marking 23 drops 3 from every level when pruning; the snapshot keeps COMPLETE ids only.
        tracker.mark(23, 1, SegmentState.COMPLETE)
        assertFalse(tracker.hasState(3, 0))
        assertEquals(listOf(30L), tracker.snapshot()[0]!!.toList())
        assertEquals(listOf(23L), tracker.snapshot()[1]!!.toList())
        // With false as the first argument, marking 23 leaves 3 in place, unlike the tracker above
        // built with true.
        SegmentTracker(false).apply { mark(3, 0, SegmentState.COMPLETE); mark(23, 0, SegmentState.COMPLETE) }
            .also { assertTrue(it.hasState(3, 0)) }
        // Level -1 clears an id from every level.
        tracker.mark(30, 1, SegmentState.COMPLETE)
        tracker.clear(30, -1)
        assertFalse(tracker.hasState(30, 0) || tracker.hasState(30, 1))
    }

    @Test
    fun refCounterAndDestroyerRegistryRules() {
        val counter = RefCounter()
        counter.acquire(5, 0)
        counter.acquire(5, 0)
        counter.release(5, 0)
        // Two acquires and one release of id 5 in bucket 0 leave a count of 1.
        assertEquals(1, counter.bucketFor(0)[5])
        counter.release(5, 0)
        // Releasing id 6, which was never acquired, adds nothing: the bucket is empty after the
        // second release of 5.
        counter.release(6, 0)
        assertTrue(counter.bucketFor(0).isEmpty())

        val destroyed = ArrayList<String>()
        fun destroyer(name: String) = object : Destroyer { override fun destroy() { destroyed.add(name) } }
        val registry = DestroyerRegistry()
        // The key puts the second argument first: key(15, 2) gives "2-15".
        assertEquals("2-15", registry.key(15, 2))
        val second = destroyer("second")
        registry.register(15, 2, destroyer("first"))
        // Registering again under the same key replaces the first destroyer, which is never
        // destroyed; only "second" appears in the list below.
        registry.register(15, 2, second)
        assertSame(second, registry.find(15, 2))
        // Destroying a key that was never registered does nothing.
        registry.destroy(16, 2)
        registry.destroy(15, 2)
        assertEquals(listOf("second"), destroyed)
        assertFalse(registry.contains(15, 2))
        assertNull(registry.find(15, 2))
    }

    @Test
    fun splitIntoChunksCutsPiecesOf64000() {
        val data = ByteArray(150000) { (it % 199).toByte() }
        val chunks = BufferUtils.splitIntoChunks(data)
        // 150000 bytes split as 64000 + 64000 + 22000.
        assertEquals(listOf(64000, 64000, 22000), chunks.map { it.remaining() })
        assertArrayEquals(data, chunks.flatMap { c -> c.array().take(c.remaining()) }.toByteArray())
        // An exact multiple of 64000 makes no empty tail chunk, and empty input makes no chunks at
        // all.
        assertEquals(2, BufferUtils.splitIntoChunks(ByteArray(128000)).size)
        assertTrue(BufferUtils.splitIntoChunks(ByteArray(0)).isEmpty())
    }
}
