package app.stream

import java.util.concurrent.ConcurrentHashMap

class RefCounter {
    val buckets: MutableMap<Int, MutableMap<Long, Int>> = ConcurrentHashMap()

    fun bucketFor(level: Int): MutableMap<Long, Int> {
        return buckets.getOrPut(level, {
            mutableMapOf<Long, Int>()
        })
    }
    fun release(sn: Long, level: Int) {
        val bucket = bucketFor(level)
        if (bucket.containsKey(sn)) {
            val count = bucket[sn]!!
            // A count never stays at zero: the last release removes the sn, and releasing an
            // unknown sn does nothing.
            if (count == 1){
                bucket.remove(sn)
            } else {
                bucket[sn] = count - 1
            }
        }
    }
    fun acquire(sn: Long, level: Int) {

        val bucket = bucketFor(level)
        if (! bucket.containsKey(sn)) {
            bucket[sn] = 1
        } else {
            val count = bucket[sn]!!
            bucket[sn] = count + 1
        }
    }
}
