package app.proxy

import fi.iki.elonen.NanoHTTPD

/**
 * An origin or peer response: the final URL, the status to serve, its content type and body.
 */
class ResponseData(val responseUrl: String, val status: NanoHTTPD.Response.Status, val contentType: String, val data: ByteArray)
