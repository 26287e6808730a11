package app.p2p.core

/**
 * A null source yields null instead of throwing; the value is read on every call.
 */
class GsonLongValue(private val source: com.google.gson.k_2?) : () -> Long? {

    override fun invoke(): Long? {
        return source?.o()
    }

}
