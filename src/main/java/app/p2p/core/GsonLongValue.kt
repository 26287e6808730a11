/*
 * Reads a nullable Gson element as a Long, or returns null.
 */
package app.p2p.core

class GsonLongValue(private val source: com.google.gson.JsonElement?) : () -> Long? {

    override fun invoke(): Long? {
        return source?.asLong
    }

}
