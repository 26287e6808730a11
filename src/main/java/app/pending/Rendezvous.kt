package app.pending

import hls.segment.Segment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Holds a value handed to a thread waiting on [condition].
 *
 * Waiters are kept in [registry] by key; [complete] removes the waiter, fills [value]
 * and wakes it.
 */
class Rendezvous {
    var value: Segment? = null
    val lock: Lock = ReentrantLock()
    val condition: Condition = lock.newCondition()

    companion object {
        val registry: MutableMap<Any, Rendezvous> = ConcurrentHashMap()

        /**
         * Removes the [Rendezvous] registered under [key], if any, stores [segment] in it and
         * signals its waiters. Does nothing when no waiter is registered.
         */
        @JvmStatic
        fun complete(key: String, segment: Segment?) {
            // Removing before signalling means each registration completes at most once; a later
            // call with the same key finds nothing and returns.
            registry.remove(key)?.also {
                it.lock.withLock {
                    // Written under the lock so the woken waiter, reacquiring it, sees the value.
                    it.value = segment
                    it.condition.signalAll()
                }
            }
        }
    }
}
