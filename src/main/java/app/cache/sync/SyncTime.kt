/*
 * Holds mutable start and end times; the companion's creator builds instances through
 * SingletonHolder.
 */
package app.cache.sync

import app.cache.net.SingletonHolder

class SyncTime {
    var startTime: Long = 0
    var endTime: Long = 0

    companion object SyncTimeFactory : SingletonHolder<SyncTime>() {
        override val creator: () -> SyncTime = { SyncTime() }
    }
}
