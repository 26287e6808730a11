package app.stream

import java.util.concurrent.ConcurrentHashMap

class RefCounter {
    val buckets: MutableMap<Int, MutableMap<Long, Int>> = ConcurrentHashMap()

    fun bucketFor(level: Int): MutableMap<Long, Int> {
        return buckets.getOrPut(level, {
            mutableMapOf<Long, Int>()
        })
    }
    fun release(segmentId: Long, level: Int) {
        val b = bucketFor(level)
        if (b.containsKey(segmentId)) {
            val v = b[segmentId]!!
            // A count never stays at zero: the last release removes the id, and releasing an
            // unknown id does nothing.
            if (v == 1){
                b.remove(segmentId)
            } else {
                b[segmentId] = v - 1
            }
        }
    }
    fun acquire(segmentId: Long, level: Int) {

        val b = bucketFor(level)
        if (! b.containsKey(segmentId)) {
            b[segmentId] = 1
        } else {
            val v = b[segmentId]!!
            b[segmentId] = v + 1
        }
    }
}
