/*
 * Reads a nullable Gson element as a String, or returns null.
 */
package app.p2p.core

class GsonStringValue(private val source: com.google.gson.JsonElement?) : () -> String? {

    override fun invoke(): String? {
        return source?.asString
    }

}
