/*
 * Wraps one shared Gson instance to turn JSON into instances of a given class.
 */
package app.cache.net

import com.google.gson.Gson
import com.google.gson.JsonArray
import java.util.ArrayList

object JsonHelper {
    val gson = Gson()

    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        var t: T? = null
        // Malformed JSON yields null instead of an exception.
        try {
            t = gson.fromJson(json, clazz)
        } catch (ignored: Exception) {}
        return t
    }

    fun <T> fromJsonArray(array: JsonArray, cls: Class<T>): List<T> {
        val list: MutableList<T> = ArrayList()
        for (jsonElement in array) {
            // Unlike fromJson, a bad element throws here and no partial list is returned.
            list.add(gson.fromJson(jsonElement, cls))
        }
        return list
    }
}
