/*
 * Configures the shared Logger on each init call by clearing every adapter, storing the enabled
 * flag and level, and then adding a logcat adapter that prints through LogcatPrinter, an upload
 * adapter when an uploader is given, and a CSV disk adapter when saveToDisk is set. When logging
 * is disabled, it installs a single adapter that rejects every message. isLoggable reads the
 * stored fields, so it reflects the latest init.
 */
package app.logging

import android.os.Environment
import android.util.Log
import websocket.ChannelManager
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.CsvFormatStrategy
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy

object AppLogger {
    var loggingEnabled: Boolean = false
    var logLevel: Int = 0


    @JvmStatic
    fun init(loggingEnabled: Boolean, saveToDisk: Boolean, logLevel: Int, uploader: ChannelManager?) {
        // Clearing first means a repeated init replaces the adapters rather than adding
        // duplicates.
        Logger.clearLogAdapters()
        this.logLevel = logLevel
        this.loggingEnabled = loggingEnabled
        if (loggingEnabled) {
            val logcatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(true)
                .methodCount(5)
                .methodOffset(5)
                .logStrategy(LogcatPrinter(logLevel))
                .tag("P2P")
                .build()
            Logger.addLogAdapter(AndroidLogAdapter(logcatStrategy))

            if (uploader != null) {
                val uploadLogStrategy = UploadLogStrategy(uploader)
                Logger.addLogAdapter(AndroidLogAdapter(uploadLogStrategy))
            }

            if (saveToDisk) {
                // This runs before the disk adapter is added, so the message does not go into the
                // disk log.
                Logger.i("Save logs to disk to ${Environment.getExternalStorageDirectory().absolutePath}")
                val diskStrategy = CsvFormatStrategy.newBuilder()
                    .tag("P2P")
                    .build()
                Logger.addLogAdapter(DiskLogAdapter(diskStrategy))
            }
        } else {
            Logger.addLogAdapter(object : AndroidLogAdapter() {
                override fun isLoggable(priority: Int, tag: String?): Boolean {
                    return false
                }
            })
        }
    }

    @JvmStatic
    fun isLoggable(): Boolean {
        // True only for VERBOSE or DEBUG (2 or 3), so a level of 4 (INFO) gives false.
        return AppLogger.loggingEnabled && AppLogger.logLevel <= Log.DEBUG
    }

}
