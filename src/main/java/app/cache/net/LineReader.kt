/*
 * Yields lines one at a time, first draining a queue of pending lines and then reading from a
 * BufferedReader. hasNextLine fetches one line ahead into currentLine and nextLine hands it out
 * and clears it, so repeated hasNextLine calls consume nothing. Reader lines are trimmed and blank
 * ones skipped, while queued lines are returned unchanged.
 */
package app.cache.net

import java.io.BufferedReader
import java.io.IOException
import java.util.NoSuchElementException
import java.util.Queue

internal class LineReader(private val extraLines: Queue<String>, private val reader: BufferedReader) {
    private var currentLine: String? = null

    @Throws(IOException::class)
    fun hasNextLine(): Boolean {
        // A line already fetched but not yet taken is kept until nextLine consumes it.
        if (currentLine != null) {
            return true
        }
        if (!extraLines.isEmpty()) {
            currentLine = extraLines.poll()!!
            return true
        }
        // Loops until a trimmed line is non-empty or the reader reaches end of input.
        do {
            currentLine = reader.readLine()
            if (currentLine == null) {
                break
            }
            val length = currentLine!!.length
            var start = 0
            var end = length - 1
            var startFound = false
            // Trims characters at or below a space from both ends: "  ab \t" gives start 2, end 3,
            // then "ab".
            while (start <= end) {
                val startChar = currentLine!![if (!startFound) start else end]
                val isBlank = startChar <= ' '
                when {
                    !startFound -> {
                        if (!isBlank) {
                            startFound = true
                        } else {
                            start++
                        }
                    }
                    !isBlank -> {
                        break
                    }
                    else -> {
                        end--
                    }
                }
            }

            currentLine = currentLine!!.subSequence(start, end + 1).toString()
        } while (currentLine!!.isEmpty())

        // Null here means the reader is exhausted and the queue was empty.
        return currentLine != null
    }

    @Throws(IOException::class)
    fun nextLine(): String {
        if (hasNextLine()) {
            val line = currentLine
            currentLine = null
            return line!!
        } else {
            // Thrown only when both the queue and the reader are exhausted.
            throw NoSuchElementException()
        }
    }
}
