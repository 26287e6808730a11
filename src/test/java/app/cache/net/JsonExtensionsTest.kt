/*
 * Pins the JSON helpers' lenient behavior: getters convert compatible values, and for missing
 * keys, JSON nulls and unconvertible values they return a default instead of throwing.
 */
package app.cache.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonExtensionsTest {

    @Test
    fun gettersFallBackToTheirDefaults() {
        val json = "{\"b\":true,\"i\":\"12\",\"f\":1.5,\"l\":\"x\",\"n\":null,\"s\":\"str\",\"o\":{\"k\":7}}".parseJsonObject()
        assertTrue(json.getBoolean("b"))
        // The string "12" is converted to the Int 12.
        assertEquals(12, json.getInt("i"))
        assertEquals(1.5f, json.getFloat("f"), 0f)
        assertEquals("str", json.getString("s"))
        assertEquals(7L, json.getJsonObject("o").getLong("k"))
        // missing, JSON null and unconvertible values
        assertFalse(json.getBoolean("missing"))
        assertEquals(0, json.getInt("n"))
        assertEquals(0L, json.getLong("l"))
        assertEquals(0f, json.getFloat("s"), 0f)
        assertNull(json.getString("missing"))
        assertNull(json.getString("n"))
        // Missing arrays and objects come back empty, not null, so calls can chain.
        assertEquals(0, json.getJsonArray("missing").size())
        assertEquals(0, json.getJsonObject("missing").size())
        assertTrue(json.hasKey("n"))
        assertFalse(json.hasKey("missing"))
        // Text that is not JSON parses to an empty object instead of throwing.
        assertEquals(0, "not json".parseJsonObject().size())
        assertEquals(3, mapOf("a" to 3).toJsonObject().getInt("a"))
    }
}
