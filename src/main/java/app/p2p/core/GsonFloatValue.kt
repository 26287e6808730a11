/*
 * Reads a nullable Gson element as a Float, or returns null.
 */
package app.p2p.core

class GsonFloatValue(private val source: com.google.gson.JsonElement?) : () -> Float? {

    override fun invoke(): Float? {
        return source?.asFloat
    }

}
