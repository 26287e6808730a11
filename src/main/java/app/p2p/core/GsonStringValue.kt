package app.p2p.core

/**
 * A null source yields null instead of throwing; the value is read on every call.
 */
class GsonStringValue(private val source: com.google.gson.k_2?) : () -> String? {

    override fun invoke(): String? {
        return source?.r()
    }

}
