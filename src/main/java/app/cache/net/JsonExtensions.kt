/*
 * Null-tolerant helpers around Gson for parsing, serialising and reading typed fields of a
 * JsonObject. Parsing and serialising fall back to an empty object or to null. The typed getters
 * go through orDefault, which swallows exceptions from the Gson*Value converters and substitutes a
 * default.
 */
package app.cache.net

import app.p2p.core.GsonBooleanValue
import app.p2p.core.GsonFloatValue
import app.p2p.core.GsonIntValue
import app.p2p.core.GsonLongValue
import app.p2p.core.GsonStringValue
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Input that fails to parse or parses to null gives an empty object.
 */
fun String.parseJsonObject(): JsonObject {
    return JsonHelper.fromJson(this, JsonObject::class.java) ?: JsonObject()
}

/**
 * Returns defaultValue when action throws or returns null; the exception is only printed.
 */
fun<T> orDefault(defaultValue: T, action: () -> T?): T
{
    // The result starts as the default, so both a throw and a null result leave it in place.
    var result: T = defaultValue
    try {
        val value = action()
        if (value != null) {
            result = value
        }
    } catch (e : Exception) {
        // Only Exception is caught, so an Error from action propagates.
        e.printStackTrace()
    }
    return result
}

fun Any?.toJsonString(): String? {
    return try {
        // Any serialisation failure becomes null, which toJsonObject turns into an empty object.
        JsonHelper.gson.toJson(this)
    } catch (ignored: Exception) {
        null
    }
}

fun Any?.toJsonObject(): JsonObject {
    val json = this.toJsonString()
    // A failed serialisation returns an empty object early.
    val jsonObject = if (json != null) { JsonHelper.fromJson(json, JsonObject::class.java) } else { return JsonObject() }
    return jsonObject ?: JsonObject()
}

/**
 * A key holding JSON null still counts as present, since Gson stores JsonNull there.
 */
fun JsonObject.hasKey(key: String): Boolean {
    return this[key] != null
}

/**
 * Missing or unconvertible values give false, 0 or 0L in these getters rather than throwing.
 */
fun JsonObject.getBoolean(key: String): Boolean {
    // The converter is built here but called inside orDefault's try, so only errors raised when it
    // is called are caught.
    return orDefault(false, GsonBooleanValue(this[key]))
}

fun JsonObject.getFloat(key: String): Float {
    return orDefault(0F, GsonFloatValue(this[key]))
}

fun JsonObject.getInt(key: String): Int {
    return orDefault(0, GsonIntValue(this[key]))
}

fun JsonObject.getJsonArray(key: String): JsonArray {
    // Only an absent key falls back; a value of another type makes the cast throw
    // ClassCastException.
    return this.getAsJsonArray(key) ?: JsonArray()
}

fun JsonObject.getJsonObject(key: String): JsonObject {
    // getAsJsonObject casts as well, so as with getJsonArray only an absent key gives the empty
    // object.
    return this.getAsJsonObject(key) ?: JsonObject()
}

fun JsonObject.getLong(key: String): Long {
    return orDefault(0L, GsonLongValue(this[key]))
}

/**
 * A missing key, a null conversion and a conversion error all give null.
 */
fun JsonObject.getString(key: String): String? {
    // Unlike the other getters, the default here is null.
    return orDefault(null, GsonStringValue(this[key]))
}
