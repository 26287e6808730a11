/*
 * Reads a nullable Gson element as a Boolean, or returns null.
 */
package app.p2p.core

class GsonBooleanValue(private val source: com.google.gson.JsonElement?) : () -> Boolean? {

    override fun invoke(): Boolean? {
        return source?.asBoolean
    }

}
