package app.cache.net

import java.util.concurrent.TimeUnit

import app.p2p.core.HttpClientFactory
import okhttp3.OkHttpClient

class HttpClient(timeout: Int) {
    val client: OkHttpClient

    /**
     * Built from the shared factory client, so its other settings carry over.
     */
    init {
        val builder1 = HttpClientFactory.getClient().newBuilder()
        // Zero or negative timeout keeps the factory client's connect timeout.
        if (timeout > 0) {
            builder1.connectTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
        }
        builder1.retryOnConnectionFailure(true)
        client = builder1.build()
    }

    companion object {
        @Volatile
        lateinit var instance: HttpClient
    }
}
