/*
 * Reads a nullable Gson element as an Int, or returns null.
 */
package app.p2p.core

class GsonIntValue(private val source: com.google.gson.JsonElement?) : () -> Int? {

    override fun invoke(): Int? {
        return source?.asInt
    }

}
