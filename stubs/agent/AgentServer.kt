// Stand-in for the support server's API under /team/api/remote/ (a small working replacement, not
// the real server): the JDK's HttpServer on 127.0.0.1, started in-process by the tests and the
// start, or on its own by main(). It keeps its sessions and pair requests in memory. See README.md.
package agent

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.taltaro.support.protocol.MiniJson
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap

class AgentServer(port: Int = 0) {

    class Reply(val status: Int, val body: Map<String, Any?> = emptyMap())

    class Session(val code: String, val key: String) {
        var check: String? = null
        /** Events by their sequence number. */
        val events = TreeMap<Long, String>()
    }

    class PairRequest(val id: String, val code: String, val name: String, val publicKey: String) {
        var answered = false
        var accepted = false
        var capsule: String? = null
    }

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val random = SecureRandom()
    val sessions = ConcurrentHashMap<String, Session>()
    val pairs = ArrayList<PairRequest>()

    /** The routes by name; one handler runs at a time. */
    val routes: MutableMap<String, (Map<String, Any?>) -> Reply> = ConcurrentHashMap(
        mapOf(
            "agent-start" to ::start,
            "agent-check" to { b -> session(b)?.let { it.check = b["check"] as? String; Reply(200) } ?: FORBIDDEN },
            "agent-end" to { b -> session(b)?.let { sessions.remove(it.code); Reply(200) } ?: FORBIDDEN },
            "agent-event" to ::event,
            "agent-pair-poll" to ::pairPoll,
            "agent-pair-reply" to ::pairReply,
            "viewer-pair" to ::viewerPair,
            "viewer-pair-result" to ::viewerPairResult,
        ),
    )

    val base: String get() = "http://127.0.0.1:${http.address.port}$PATH"

    init {
        http.createContext(PATH, ::handle)
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) = try {
        val handler = routes[exchange.requestURI.path.removePrefix(PATH)]
        val reply = try {
            if (exchange.requestMethod != "POST" || handler == null) {
                Reply(404, mapOf("error" to "Unbekannte Route"))
            } else {
                val body = MiniJson.parseObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                synchronized(this) { handler(body) }
            }
        } catch (e: MiniJson.ParseError) {
            Reply(400, mapOf("error" to "Ungültiges JSON"))
        }
        val bytes = MiniJson.write(reply.body).toByteArray()
        // HttpServer adds the Date header the app reads the server's clock from.
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    } finally {
        exchange.close()
    }

    private fun session(body: Map<String, Any?>): Session? =
        sessions[body["code"] as? String]?.takeIf { it.key == body["key"] }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun start(body: Map<String, Any?>): Reply {
        if (body["v"] != 2L) return Reply(426, mapOf("error" to "Bitte die App aktualisieren (Protokoll 2)."))
        if (listOf("hostname", "device_id", "device_key").any { (body[it] as? String).isNullOrBlank() }) {
            return Reply(400, mapOf("error" to "hostname, device_id und device_key fehlen"))
        }
        var code: String
        do code = "%09d".format(random.nextInt(1_000_000_000)) while (sessions.containsKey(code))
        val session = Session(code, hex(32))
        sessions[code] = session
        return Reply(
            200,
            mapOf(
                "code" to code,
                "key" to session.key,
                "room" to "support-$code",
                "token" to hex(24),
                "url" to "ws://127.0.0.1:${http.address.port}/rtc",
                "identity" to "agent:$code",
                "expires" to System.currentTimeMillis() / 1000 + 600,
                "max_duration" to 7200,
            ),
        )
    }

    private fun event(body: Map<String, Any?>): Reply {
        val session = session(body) ?: return FORBIDDEN
        val seq = body["seq"] as? Long ?: return Reply(400, mapOf("error" to "seq fehlt"))
        session.events[seq] = body["event"] as? String ?: ""
        return Reply(200)
    }

    private fun pairPoll(body: Map<String, Any?>): Reply {
        val session = session(body) ?: return FORBIDDEN
        val request = pairs.firstOrNull { it.code == session.code && !it.answered } ?: return Reply(200)
        return Reply(200, mapOf("request" to mapOf("id" to request.id, "name" to request.name, "public_key" to request.publicKey)))
    }

    private fun pairReply(body: Map<String, Any?>): Reply {
        val session = session(body) ?: return FORBIDDEN
        val request = pairs.firstOrNull { it.id == body["id"] && it.code == session.code }
            ?: return Reply(404, mapOf("error" to "Anfrage unbekannt"))
        request.answered = true
        request.accepted = body["accepted"] == true
        request.capsule = body["capsule"] as? String
        return Reply(200)
    }

    /** The helper's side: asks the device behind [code] to pair. */
    private fun viewerPair(body: Map<String, Any?>): Reply {
        val code = body["code"] as? String
        if (code == null || !sessions.containsKey(code)) return Reply(404, mapOf("error" to "Code unbekannt"))
        val request = PairRequest(hex(8), code, body["name"] as? String ?: "", body["public_key"] as? String ?: "")
        pairs += request
        return Reply(200, mapOf("id" to request.id))
    }

    private fun viewerPairResult(body: Map<String, Any?>): Reply {
        val request = pairs.firstOrNull { it.id == body["id"] } ?: return Reply(404, mapOf("error" to "Anfrage unbekannt"))
        if (!request.answered) return Reply(200)
        return Reply(200, mapOf("accepted" to request.accepted, "capsule" to request.capsule))
    }

    companion object {
        const val PATH = "/team/api/remote/"
        private val FORBIDDEN = Reply(403, mapOf("error" to "Code oder Schlüssel ungültig"))
    }
}

/** Runs the stand-in on its own: the port comes from the first argument, else 8080. */
fun main(args: Array<String>) {
    println(AgentServer(args.firstOrNull()?.toInt() ?: 8080).base)
}
