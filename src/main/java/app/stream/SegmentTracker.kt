/*
 * Records a state per segment id for each level, creating a level's map on first lookup. The
 * constructor restores a snapshot with every listed id marked COMPLETE and skips negative levels.
 * snapshot() exports only COMPLETE ids, so other states don't survive a round trip.
 */
package app.stream

import hls.segment.SegmentState
import java.util.concurrent.ConcurrentHashMap

class SegmentTracker(val pruneOld: Boolean, snapshot: Map<Int, Array<Long>>? = null) {
    val states = ConcurrentHashMap<Int, MutableMap<Long, SegmentState>>()

    init {
        if (snapshot != null) {
            snapshot.forEach {
                if (it.key >= 0) {
                    states[it.key] = mutableMapOf<Long, SegmentState>().also { s ->
                        it.value.forEach {
                            s[it] = SegmentState.COMPLETE
                        }
                    }
                }
            }
        }
    }
    fun snapshot(): Map<Int, Array<Long>> {
        return mutableMapOf<Int, Array<Long>>().also { o ->
            states.forEach { (k, v) ->
                o[k] = v.filter { it.value == SegmentState.COMPLETE }.map { it.key }.toTypedArray()
            }
        }
    }
    /**
     * Any lookup creates the level, so queries add empty levels that also appear in snapshot().
     */
    fun statesFor(level: Int): MutableMap<Long, SegmentState>  {
        val found = states[level]
        if ( found != null ) {
            return found
        } else {
            val newEntry = mutableMapOf<Long, SegmentState>()
            states[level] = newEntry
            return newEntry
        }
    }
    fun clear(segmentId: Long, level: Int) {
        val levelStates = statesFor(level)
        // Level -1 clears the id from every level, not only from its own map.
        if (level == -1) {
            states.forEach { (_, v) -> v.remove(segmentId) }
        }
        levelStates.remove(segmentId)
    }

    fun mark(segmentId: Long, level: Int, state: SegmentState) {
        statesFor(level)[segmentId] = state

        if (pruneOld) {
            // With pruning on, marking id 25 removes id 5 from every level, and ids at or below 20
            // prune nothing.
            val oldSegmentId = segmentId - 20
            if (oldSegmentId > 0) {
                states.forEach { (_, v) -> v.remove(oldSegmentId) }
            }
        }
    }
    fun hasState(segmentId: Long, level: Int, state: SegmentState = SegmentState.ANY): Boolean {
        val levelStates = statesFor(level)
        // ANY asks only whether the id has an entry at this level.
        if (state == SegmentState.ANY) {
            return levelStates.containsKey(segmentId)
        } else {
            return levelStates[segmentId] == state
        }
    }

    fun isReady(segmentId: Long, level: Int, state: SegmentState): Boolean {
        val current = statesFor(level)[segmentId]
        // COMPLETE satisfies every requested state, and an id with no entry is never ready.
        return current == SegmentState.COMPLETE || current == state
    }
}
