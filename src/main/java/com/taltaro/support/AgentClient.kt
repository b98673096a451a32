/*
 * Talks to the support server through JSON POST requests. start registers the device, and the
 * other calls send a session code and key to check, end, report events and handle pairing. Every
 * call goes through post, which opens one connection, sends the body with a fixed length and reads
 * at most 64 KiB of reply through readLimited. post turns any status other than 200 into an
 * AgentApi.ApiError. start keeps a device id and key in private shared preferences so later starts
 * reuse them, and it returns the server's Date header along with the parsed reply.
 */
package com.taltaro.support

import android.content.Context
import com.taltaro.support.protocol.AgentApi
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.UUID

class AgentClient(private val base: String = BuildConfigCompat.API_BASE) {
  class Started(val response: AgentApi.StartResponse, val serverDate: Long)

  fun start(hostname: String, os: String, context: Context): Started {
    val preferences = context.getSharedPreferences(
      "remote-device",
      Context.MODE_PRIVATE,
    )
    var deviceId = preferences.getString("id", null)
    var deviceKey = preferences.getString("key", null)
    /**
     * Both values are created together on the first run, or again if either is missing. A UUID
     * without dashes gives 32 hex characters, and 32 random bytes give a 64-character hex key.
     */
    if (deviceId == null || deviceKey == null) {
      deviceId = UUID.randomUUID().toString().replace("-", "")
      val bytes = ByteArray(32)
      SecureRandom().nextBytes(bytes)
      deviceKey = bytes.joinToString("") { "%02x".format(it) }
      // commit writes synchronously and returns false on failure, which the standard check turns
      // into an IllegalStateException before any request is sent.
      check(preferences.edit().putString("id", deviceId).putString("key", deviceKey).commit())
    }
    val body = JSONObject(AgentApi.startBody(hostname, os))
      .put("pairing", true)
      .put("device_id", deviceId)
      .put("device_key", deviceKey)
      .toString()
    /**
     * Stays 0 when the reply has no Date header, because HttpURLConnection reports a missing date
     * as 0.
     */
    var date = 0L
    val reply = post(AgentApi.START, body) { date = it }
    return Started(AgentApi.parseStart(reply), date)
  }

  fun check(code: String, key: String, check: String) {
    post(AgentApi.CHECK, AgentApi.checkBody(code, key, check))
  }

  fun end(code: String, key: String) {
    post(AgentApi.END, AgentApi.endBody(code, key))
  }

  fun event(code: String, key: String, event: String, seq: Long) {
    post(AgentApi.EVENT, AgentApi.eventBody(code, key, event, seq))
  }

  fun pairPoll(code: String, key: String): JSONObject? {
    val body = JSONObject().put("code", code).put("key", key).toString()
    val reply = post("agent-pair-poll", body)
    // Null when the reply holds no object under request.
    return JSONObject(reply).optJSONObject("request")
  }

  fun pairReply(code: String, key: String, id: String, capsule: String?) {
    val body = JSONObject()
      .put("code", code)
      .put("key", key)
      .put("id", id)
      .put("accepted", capsule != null)
      .put("capsule", capsule ?: "")
      .toString()
    post("agent-pair-reply", body)
  }

  // onDate receives the server's Date header value before the status is checked.
  private fun post(
    route: String,
    body: String,
    onDate: (Long) -> Unit = {},
  ): String {
    val connection = URL(base + route).openConnection() as HttpURLConnection
    try {
      connection.requestMethod = "POST"
      connection.connectTimeout = 15_000
      connection.readTimeout = 20_000
      // Redirects are not followed, so a 3xx reply ends in ApiError like any other status other
      // than 200.
      connection.instanceFollowRedirects = false
      connection.useCaches = false
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty("User-Agent", userAgent)
      val payload = body.toByteArray(Charsets.UTF_8)
      connection.setFixedLengthStreamingMode(payload.size)
      connection.outputStream.use { it.write(payload) }

      val status = connection.responseCode
      onDate(connection.date)
      val result = (if (status in 200..299) connection.inputStream else connection.errorStream)
        ?.use(::readLimited)
      // Only exactly 200 passes; another 2xx status still reads the normal stream but then throws.
      if (status != 200) {
        throw AgentApi.ApiError(status, AgentApi.errorMessage(status, result))
      }
      return result ?: throw AgentApi.ApiError(status, "Leere Antwort vom Server")
    } finally {
      connection.disconnect()
    }
  }

  private fun readLimited(input: InputStream, limit: Int = 64 * 1024): String {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
      val count = input.read(buffer)
      if (count < 0) break
      // The limit counts bytes before decoding: 65,536 bytes in total are accepted, and one more
      // throws with status 0, since no HTTP status applies.
      if (output.size() + count > limit) {
        throw AgentApi.ApiError(0, "Antwort zu groß")
      }
      output.write(buffer, 0, count)
    }
    return output.toString("UTF-8")
  }

  private val userAgent = "TaltaroSupport/${BuildConfigCompat.VERSION} (Android)"
}
