/*
 * Two URL helpers: one cuts a java.net.URL down to its origin, and the other strips one query
 * parameter from an android.net.Uri.
 */
package app.cache.net

import android.net.Uri
import java.net.URL

object UriUtils {
    /**
     * Keeps only the origin (scheme, host and port), so callers can append a path and query to it.
     */
    fun normalize(url: URL): URL {
        return URL(url.protocol, url.host, url.port, "")
    }

    /**
     * Rebuilds the URI without any value of the query parameter [key]; the others keep their order.
     */
    fun removeParam(uri: Uri, key: String): Uri {
        // The query is cleared and the kept pairs appended again; a repeated name keeps all of its
        // values.
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (name != key) {
                for (value in uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value)
                }
            }
        }
        return builder.build()
    }
}
