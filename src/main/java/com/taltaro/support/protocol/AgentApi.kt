package com.taltaro.support.protocol

/**
 * Builds the request bodies for the server API and parses its answers.
 */
object AgentApi {

    const val API_BASE = "https://api.support.example/team/api/remote/"

    const val START = "agent-start"
    const val EVENT = "agent-event"
    const val CHECK = "agent-check"
    const val END = "agent-end"

    /** Body for [START]; it declares the wire version. */
    fun startBody(hostname: String, os: String): String =
        MiniJson.write(linkedMapOf("v" to 2, "hostname" to hostname, "os" to os))

    fun checkBody(code: String, key: String, check: String): String =
        MiniJson.write(linkedMapOf("code" to code, "key" to key, "check" to check))

    fun eventBody(code: String, key: String, event: String, seq: Long): String =
        MiniJson.write(linkedMapOf("code" to code, "key" to key, "event" to event, "seq" to seq))

    fun endBody(code: String, key: String): String =
        MiniJson.write(linkedMapOf("code" to code, "key" to key))

    data class StartResponse(
        val code: String,
        val key: String,
        val room: String,
        val token: String,
        val url: String,
        val identity: String,
        val expires: Long,
        val maxDuration: Long,
    ) {
        // Leaves out the key and the token.
        override fun toString(): String =
            "StartResponse(code=$code, room=$room, url=$url, identity=$identity)"
    }

    /** A failed or unusable server answer; [message] describes it. */
    class ApiError(val status: Int, message: String) : Exception(message)

    /**
     * Status 0 in [ApiError] means the HTTP exchange succeeded but the body is unusable.
     */
    fun parseStart(body: String): StartResponse {
        val data = try {
            MiniJson.parseObject(body)
        } catch (e: MiniJson.ParseError) {
            throw ApiError(0, "Antwort unlesbar: ${e.message}")
        }
        /**
         * A missing key or a non-string value fails the whole parse.
         */
        fun string(key: String): String =
            (data[key] as? String) ?: throw ApiError(0, "Antwort ohne $key")
        /**
         * A missing or non-numeric value silently falls back to [default].
         */
        fun number(key: String, default: Long): Long =
            (data[key] as? Number)?.toLong() ?: default

        val code = string("code")
        /**
         * The code is checked before anything else is read, so a malformed code rejects the whole
         * answer.
         */
        if (!ProtocolV2.isValidCode(code)) throw ApiError(0, "Ungültiger Sitzungscode vom Server")
        return StartResponse(
            code = code,
            key = string("key"),
            room = string("room"),
            token = string("token"),
            url = string("url"),
            // The server can omit the identity; derive it from the code.
            identity = (data["identity"] as? String) ?: "agent:$code",
            expires = number("expires", 0),
            maxDuration = number("max_duration", 7200),
        )
    }

    /** The code's own lifetime, from what the server already sends. */
    fun codeDeadline(sentAt: Long, receivedAt: Long, expiresSecs: Long, serverDateMs: Long): Long {
        val fallback = sentAt + 600_000 // no server hints: 10 min
        // Trust the server's hint only when both values are positive.
        if (expiresSecs <= 0L || serverDateMs <= 0L) return fallback
        // [expiresSecs] is an absolute server time in seconds, and [serverDateMs] is the server's
        // clock when it answered. Their difference is the time left, which is then added to the
        // local receive time, so the offset between the two clocks drops out. Example: 1_000_600 s
        // minus 1_000_000_000 ms leaves 600_000 ms.
        val fromServer = receivedAt + maxOf(0L, expiresSecs * 1000 - serverDateMs)
        // The deadline is never later than 10 minutes after sending, even if the server allows
        // more.
        return minOf(fallback, fromServer)
    }

    /** Extracts the user-facing error from a non-2xx body, else a fallback. */
    fun errorMessage(status: Int, body: String?): String {
        // A missing body, unparsable JSON or a non-string "error" all yield null here.
        val fromServer = body?.let {
            try {
                MiniJson.parseObject(it)["error"] as? String
            } catch (e: MiniJson.ParseError) {
                null
            }
        }
        // The server's own text takes precedence over the status-based messages.
        if (fromServer != null) return fromServer
        return when (status) {
            426 -> "Diese Version von Acme Helpdesk ist veraltet. Bitte aktualisieren."
            429 -> "Zu viele Anfragen. Bitte in einigen Minuten erneut versuchen."
            else -> "Server antwortet mit HTTP $status"
        }
    }
}
