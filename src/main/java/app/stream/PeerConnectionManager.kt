/*
 * Holds one process-wide PeerConnectionFactory and initialises WebRTC once, with the first context
 * passed to getOrCreate. Double-checked locking on the class stops two threads from both
 * constructing it, and later calls ignore their context. DataChannelPeer reads instance directly,
 * so getOrCreate must run before any peer is created.
 */
package app.stream

import android.content.Context
import com.orhanobut.logger.Logger
import org.webrtc.PeerConnectionFactory

class PeerConnectionManager {
    val factory: PeerConnectionFactory

    constructor(context: Context) {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    companion object {
        @Volatile
        lateinit var instance: PeerConnectionManager

        @JvmStatic
        fun getOrCreate(ctx: Context): PeerConnectionManager {
            if (!::instance.isInitialized) {
                synchronized(
                    PeerConnectionManager::class.java
                ) {
                    if (!::instance.isInitialized) {
                        Logger.i("initialize PeerConnectionManager")
                        instance = PeerConnectionManager(ctx)
                    }
                }
            }

            return instance
        }
    }
}
