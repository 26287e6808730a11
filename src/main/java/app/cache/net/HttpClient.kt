/*
 * Derives a client from the factory's shared client, overriding the connect timeout, in
 * milliseconds, only when it is positive, and enabling retries.
 */
package app.cache.net

import java.util.concurrent.TimeUnit

import app.p2p.core.HttpClientFactory
import okhttp3.OkHttpClient

class HttpClient(timeout: Int) {
    val client: OkHttpClient

    init {
        val builder = HttpClientFactory.getClient().newBuilder()
        if (timeout > 0) {
            builder.connectTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
        }
        builder.retryOnConnectionFailure(true)
        client = builder.build()
    }

    companion object {
        /**
         * This must be assigned before it is read, or Kotlin throws
         * UninitializedPropertyAccessException.
         */
        @Volatile
        lateinit var instance: HttpClient
    }
}
