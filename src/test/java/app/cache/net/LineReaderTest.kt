/*
 * Pins LineReader's order and filtering: queued lines come back verbatim, even blank ones, and
 * only then come the reader's lines, trimmed, with blank ones skipped.
 */
package app.cache.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.BufferedReader
import java.io.StringReader
import java.util.ArrayDeque
import java.util.NoSuchElementException

class LineReaderTest {

    @Test
    fun queuedLinesComeFirstThenTrimmedNonBlankReaderLines() {
        val reader = LineReader(ArrayDeque(listOf(" queued ", "")),
            BufferedReader(StringReader("  ab \t\r\n\n \u0001 \n\u0002x\u0003\n#EXT")))
        assertEquals(" queued ", reader.nextLine())
        assertEquals("", reader.nextLine())
        assertTrue(reader.hasNextLine())
        // Asking twice consumes nothing.
        assertTrue(reader.hasNextLine())
        assertEquals("ab", reader.nextLine())
        // Control characters are trimmed like spaces, so the line holding only one is skipped and
        // x loses those around it.
        assertEquals("x", reader.nextLine())
        // The last line counts even without a closing newline.
        assertEquals("#EXT", reader.nextLine())
        assertFalse(reader.hasNextLine())
        try {
            reader.nextLine()
            throw AssertionError("end of input")
        } catch (expected: NoSuchElementException) {
        }
    }
}
