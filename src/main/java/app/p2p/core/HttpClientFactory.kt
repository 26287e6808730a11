/*
 * Provides one shared OkHttpClient, created through SingletonHolder. All callers of getClient
 * share its settings.
 */
package app.p2p.core

import app.cache.net.SingletonHolder
import java.net.Proxy
import kotlin.jvm.JvmStatic
import okhttp3.OkHttpClient

class HttpClientFactory {

    companion object : SingletonHolder<OkHttpClient>() {
        override val creator: () -> OkHttpClient = {
            val builder = OkHttpClient.Builder()
            // connect directly, bypassing any system proxy
            builder.proxy(Proxy.NO_PROXY)
            builder.build()
        }

        /**
         * JvmStatic lets Java code call HttpClientFactory.getClient() without going through
         * Companion.
         */
        @JvmStatic
        fun getClient(): OkHttpClient {
            return getInstance()
        }
    }
}
