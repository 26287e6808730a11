// Stand-in for the maker's tracker and signalling servers, which can't be had, plus a test HLS origin and the
// log-upload endpoint: one NanoWSD server on 127.0.0.1 that does the real work (no canned answers).
//  - Tracker, HTTP JSON POST (ChannelClient's wire protocol): /tracker/channel joins a channel and assigns a peer id,
//    /tracker/peers lists the others in the channel, /tracker/stats records a report (leave:true removes the peer).
//  - Signalling WebSocket /signal?id=<peerId>: "signal"/"reject" messages are delivered to "to_peer_id" with
//    "from_peer_id" in its place; for a peer not connected the sender gets {"action":"reject","reason":"offline"}.
//  - Origin: /vod/master.m3u8 and /live/master.m3u8 (two variants each, live window sliding with time), segments of
//    generated deterministic bytes (video/mp2t) with Range support; 404 for anything else.
//  - Log upload WebSocket /log: prints UploadLogStrategy's {"records":[{"level","text"}]} messages.
// Run, after a build (mvn -q test-compile), with the port as argument (default 8090):
//     mvn -q exec:java -Dexec.mainClass=standin.StandInServerKt -Dexec.classpathScope=test -Dexec.args=8090
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoWSD
import fi.iki.elonen.NanoWSD.WebSocket
import fi.iki.elonen.NanoWSD.WebSocketFrame
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StandInServer(port: Int, val reportInterval: Int = 10, val segmentSeconds: Int = 4) : NanoWSD("127.0.0.1", port) {
    private class PeerEntry(val id: String, var lastSeen: Long = System.currentTimeMillis(), var stats: JsonObject? = null)

    private val channels = HashMap<String, LinkedHashMap<String, PeerEntry>>() // guarded by itself
    private val sockets = ConcurrentHashMap<String, SignalSocket>()
    private val liveStart = System.currentTimeMillis()
    private val pathRe = Regex("/(vod|live)/(?:master\\.m3u8|(\\d+)/(?:index\\.m3u8|seg-(\\d+)\\.ts))")

    val port: Int get() = listeningPort
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val trackerUrl: String get() = "$baseUrl/tracker"
    val signalUrl: String get() = "ws://127.0.0.1:$port/signal"
    val logUrl: String get() = "ws://127.0.0.1:$port/log"
    val vodUrl: String get() = "$baseUrl/vod/master.m3u8"
    val liveUrl: String get() = "$baseUrl/live/master.m3u8"

    /** No socket read timeout (signalling sockets stay idle for minutes); daemon threads. */
    override fun start() = start(0, true)

    override fun serve(session: IHTTPSession): Response {
        if (isWebsocketRequested(session)) {
            if (session.uri != "/signal" && session.uri != "/log") return text(Response.Status.NOT_FOUND, "no socket at ${session.uri}")
            if (session.uri == "/signal" && id(session).isNullOrEmpty()) return text(Response.Status.BAD_REQUEST, "missing id")
        }
        return super.serve(session)
    }

    override fun serveHttp(session: IHTTPSession): Response = try {
        if (session.uri.startsWith("/tracker/")) tracker(session, session.uri.removePrefix("/tracker/")) else origin(session)
    } catch (e: Exception) {
        text(Response.Status.INTERNAL_ERROR, e.toString())
    }

    override fun openWebSocket(handshake: IHTTPSession): WebSocket =
        if (handshake.uri == "/log") LogSocket(handshake) else SignalSocket(handshake, id(handshake)!!)

    // ---- tracker ----

    private fun tracker(session: IHTTPSession, op: String): Response {
        if (session.method != NanoHTTPD.Method.POST) return error(Response.Status.METHOD_NOT_ALLOWED, "POST only")
        val raw = ByteArray(session.headers["content-length"]?.toIntOrNull() ?: 0)
        DataInputStream(session.inputStream).readFully(raw)
        val body = try {
            JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            return error(Response.Status.BAD_REQUEST, "body is not a JSON object")
        }
        val channel = body.str("channel") ?: return error(Response.Status.BAD_REQUEST, "missing channel")
        val reply = JsonObject()
        synchronized(channels) {
            val now = System.currentTimeMillis()
            val staleMs = maxOf(3 * reportInterval, 30) * 1000L
            channels.values.forEach { m -> m.values.removeIf { sockets[it.id] == null && now - it.lastSeen > staleMs } }
            channels.values.removeIf { it.isEmpty() }
            val members = channels.getOrPut(channel) { LinkedHashMap() }
            when (op) {
                "channel" -> {
                    val id = generateSequence { UUID.randomUUID().toString().replace("-", "").substring(0, 16) }
                        .first { c -> channels.values.none { it.containsKey(c) } && !sockets.containsKey(c) }
                    reply.addProperty("id", id)
                    reply.add("peers", peerList(members, id))
                    reply.add("stun", JsonArray().apply { add("stun:127.0.0.1:3478") })
                    reply.addProperty("report_interval", reportInterval)
                    reply.addProperty("signal", signalUrl)
                    members[id] = PeerEntry(id)
                    log("join $channel: $id (nat=${body.str("nat")} media=${body.str("media")} live=${body.str("live")} " +
                        "multi_bitrate=${body.str("multi_bitrate")}), ${members.size} in channel")
                }
                "peers" -> {
                    val id = body.str("id")
                    id?.let { members[it] }?.lastSeen = now
                    reply.add("peers", peerList(members, id))
                }
                "stats" -> {
                    val id = body.str("id") ?: return error(Response.Status.BAD_REQUEST, "missing id")
                    if (body.str("leave") == "true") {
                        members.remove(id)
                        log("leave $channel: $id, ${members.size} in channel")
                    } else {
                        members.getOrPut(id) { PeerEntry(id) }.apply { lastSeen = now; stats = body }
                        log("stats $channel: $id conns=${body.str("conns")} p2p=${body.str("p2p")} " +
                            "share=${body.str("share")} rebuffers=${body.str("rebuffers")}")
                    }
                }
                else -> return error(Response.Status.NOT_FOUND, "unknown tracker call $op")
            }
            if (members.isEmpty()) channels.remove(channel)
        }
        return json(Response.Status.OK, reply)
    }

    private fun peerList(members: Map<String, PeerEntry>, self: String?) =
        JsonArray().apply { members.keys.filter { it != self }.takeLast(20).forEach { add(JsonObject().apply { addProperty("id", it) }) } }

    // ---- signalling ----

    private inner class SignalSocket(handshake: IHTTPSession, val id: String) : WebSocket(handshake) {
        override fun onOpen() {
            sockets[id] = this
            log("signal open $id")
        }

        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
            sockets.remove(id, this)
            log("signal closed $id")
        }

        override fun onMessage(message: WebSocketFrame) = route(this, message.textPayload)
        override fun onPong(pong: WebSocketFrame) {}
        override fun onException(exception: IOException) {}
    }

    private fun route(sender: SignalSocket, text: String) {
        val msg = try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            return log("signal from ${sender.id}: not JSON: $text")
        }
        val action = msg.str("action")
        val to = msg.str("to_peer_id")
        if ((action != "signal" && action != "reject") || to == null) return log("signal from ${sender.id}: ignored $text")
        msg.remove("to_peer_id")
        msg.addProperty("from_peer_id", sender.id)
        val what = if (action == "signal") msg.getAsJsonObject("data")?.str("type") else msg.str("reason")
        val target = sockets[to]
        if (target != null && send(target, msg.toString())) return log("$action ${sender.id} -> $to ($what)")
        log("$action ${sender.id} -> $to ($what): $to offline")
        send(sender, JsonObject().apply {
            addProperty("action", "reject")
            addProperty("from_peer_id", to)
            addProperty("reason", "offline")
        }.toString())
    }

    private fun send(socket: WebSocket, text: String) = socket.isOpen && try {
        socket.send(text); true
    } catch (e: IOException) {
        false
    }

    // ---- log upload ----

    private inner class LogSocket(handshake: IHTTPSession) : WebSocket(handshake) {
        override fun onOpen() = log("log upload connected")
        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) = log("log upload closed")
        override fun onPong(pong: WebSocketFrame) {}
        override fun onException(exception: IOException) {}
        override fun onMessage(message: WebSocketFrame) {
            val records = try {
                JsonParser.parseString(message.textPayload).asJsonObject.getAsJsonArray("records")
            } catch (e: Exception) {
                null
            } ?: return log("log: ${message.textPayload}")
            records.forEach { r ->
                val level = (r as? JsonObject)?.str("level")?.toIntOrNull() ?: 0
                println("[log ${"VDIWEA".getOrNull(level - 2) ?: level}] ${(r as? JsonObject)?.str("text") ?: r}")
            }
        }
    }

    // ---- origin ----

    private fun origin(session: IHTTPSession): Response {
        val m = pathRe.matchEntire(session.uri) ?: return text(Response.Status.NOT_FOUND, "not found: ${session.uri}")
        if (session.method != NanoHTTPD.Method.GET && session.method != NanoHTTPD.Method.HEAD) {
            return text(Response.Status.METHOD_NOT_ALLOWED, "GET only")
        }
        val (stream, v, sn) = m.destructured
        val live = stream == "live"
        val last = if (live) LIVE_WINDOW - 1 + (System.currentTimeMillis() - liveStart) / (segmentSeconds * 1000L) else VOD_SEGMENTS - 1L
        if (v.isEmpty()) return playlist(buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n")
            VARIANTS.forEachIndexed { i, (size, res) ->
                append("#EXT-X-STREAM-INF:BANDWIDTH=${(size + 25_000) * 8 / segmentSeconds},RESOLUTION=$res\n$i/index.m3u8\n")
            }
        }, live)
        val variant = v.toInt()
        if (variant >= VARIANTS.size) return text(Response.Status.NOT_FOUND, "no variant $variant")
        if (sn.isEmpty()) return playlist(buildString {
            val first = if (live) last - LIVE_WINDOW + 1 else 0L
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$segmentSeconds\n#EXT-X-MEDIA-SEQUENCE:$first\n")
            if (!live) append("#EXT-X-PLAYLIST-TYPE:VOD\n")
            for (n in first..last) append("#EXTINF:$segmentSeconds.000,\nseg-$n.ts\n")
            if (!live) append("#EXT-X-ENDLIST\n")
        }, live)
        val n = sn.toLongOrNull()
        if (n == null || n > last) return text(Response.Status.NOT_FOUND, "no segment $sn")
        return segment(session, segmentBytes(stream, variant, n))
    }

    private fun playlist(body: String, live: Boolean) = newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", body)
        .apply { if (live) addHeader("Cache-Control", "no-cache") }

    /** Deterministic MPEG-TS-sized packets (sync byte 0x47 every 188 bytes), seeded by stream, variant and sn. */
    private fun segmentBytes(stream: String, variant: Int, sn: Long): ByteArray {
        val rnd = Random((stream.hashCode().toLong() shl 40) xor (variant.toLong() shl 32) xor sn)
        val data = ByteArray((VARIANTS[variant].first + rnd.nextInt(50_000)) / 188 * 188)
        rnd.nextBytes(data)
        for (i in data.indices step 188) data[i] = 0x47
        return data
    }

    private fun segment(session: IHTTPSession, data: ByteArray): Response {
        val total = data.size.toLong()
        val g = session.headers["range"]?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }?.groupValues
        val a = g?.get(1) ?: ""
        val b = g?.get(2) ?: ""
        if (a.isEmpty() && b.isEmpty()) return bytes(Response.Status.OK, data, 0, total) // no (usable) Range: whole segment
        val start = if (a.isEmpty()) maxOf(0L, total - (b.toLongOrNull() ?: 0L)) else a.toLongOrNull() ?: total
        val end = if (a.isEmpty() || b.isEmpty()) total - 1 else minOf(b.toLongOrNull() ?: total, total - 1)
        if (start >= total || start > end || (a.isEmpty() && b.toLongOrNull() == 0L)) {
            return text(Response.Status.RANGE_NOT_SATISFIABLE, "").apply { addHeader("Content-Range", "bytes */$total") }
        }
        return bytes(Response.Status.PARTIAL_CONTENT, data, start, end - start + 1)
            .apply { addHeader("Content-Range", "bytes $start-$end/$total") }
    }

    private fun bytes(status: Response.Status, data: ByteArray, start: Long, length: Long) =
        newFixedLengthResponse(status, "video/mp2t", ByteArrayInputStream(data, start.toInt(), length.toInt()), length)
            .apply { addHeader("Accept-Ranges", "bytes") }

    // ---- helpers ----

    private fun id(session: IHTTPSession) = session.parameters["id"]?.firstOrNull()
    private fun json(status: Response.Status, obj: JsonObject) = newFixedLengthResponse(status, "application/json", obj.toString())
    private fun error(status: Response.Status, message: String) = json(status, JsonObject().apply { addProperty("error", message) })
    private fun text(status: Response.Status, message: String) = newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, message)
    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    private fun log(message: String) = println("[stand-in] $message")

    companion object {
        const val VOD_SEGMENTS = 20
        const val LIVE_WINDOW = 6
        /** Base segment size in bytes and resolution of each variant. */
        val VARIANTS = listOf(200_000 to "640x360", 400_000 to "1280x720")
    }
}

fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8090)
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("stand-in server on 127.0.0.1:${server.port}")
    println("  tracker   ${server.trackerUrl}   (signalling ${server.signalUrl}?id=<peerId>)")
    println("  vod       ${server.vodUrl}")
    println("  live      ${server.liveUrl}")
    println("  log       ${server.logUrl}")
    Thread.currentThread().join()
}
