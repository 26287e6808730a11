/*
 * Builds one shared OkHttp client for the API. Every request passes through an interceptor that
 * sets User-Agent, token and appid headers, and host lookups go through AlternativeDns, so an
 * extra fixed address is added to the system results. Idle connections are not kept and only
 * HTTP/1.1 is offered.
 */
package app.cache.net

import java.io.IOException
import java.net.Proxy
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response

class ApiClient(token: String, appid: String, userAgent: String, alternativeIp: String?) {
    val client: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)

        builder.retryOnConnectionFailure(true)
        builder.addInterceptor { chain ->
            interceptWithHeaders(userAgent, token, appid, chain)
        }

        builder.proxy(Proxy.NO_PROXY) //不能使用代理
                .dns(AlternativeDns(alternativeIp ?: "203.0.113.10")) // 强制将一个或多个IP添加到集合中
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(0, 5, TimeUnit.MINUTES))
                .protocols(listOf(Protocol.HTTP_1_1))

        client = builder.build()
    }

    companion object
    {
        @Volatile
        var instance: ApiClient? = null

        fun getInstance(token: String, appid: String, userAgent: String, alternativeIp: String?): ApiClient {

            // The arguments matter only on the first call; later calls return the existing client
            // even if the token or appid differ.
            if (instance == null) {
                instance = ApiClient(token, appid, userAgent, alternativeIp)
            }

            return instance!!
        }

        fun interceptWithHeaders(userAgent: String, token: String, appid: String, chain: Interceptor.Chain): Response {
            val request = chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .header("token", token)
                .header("appid", appid)
                .build()
            return try {
                chain.proceed(request)
            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
                throw IOException()
            }
        }
    }
}
