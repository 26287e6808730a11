/*
 * Prints to logcat only messages at or above both minLevel and DEBUG, using P2P when no tag is
 * given.
 */
package app.logging

import android.util.Log
import com.orhanobut.logger.LogStrategy

class LogcatPrinter(private val minLevel: Int) : LogStrategy {

    override fun log(priority: Int, tag: String?, message: String) {
        val realTag = tag ?: "P2P"
        if (priority >= minLevel && priority >= Log.DEBUG) {
            Log.println(priority, realTag, message)
        }
    }

}
