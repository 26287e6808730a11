package app.cache.sync

import app.cache.net.SerializableCompanion

class SyncTime {
    var startTime: Long = 0
    var endTime: Long = 0

    /**
     * Factory creates a fresh SyncTime whose start and end times are both zero.
     */
    companion object SyncTimeFactory : SerializableCompanion<SyncTime>() {
        private val SERIALIZER: () -> SyncTime = { SyncTime() }

        override fun creator(): () -> SyncTime {
            return SERIALIZER
        }
    }
}
