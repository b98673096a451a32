package com.taltaro.support

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.SystemClock
import android.util.Base64
import com.taltaro.support.protocol.AgentApi
import com.taltaro.support.protocol.ConsentGate
import com.taltaro.support.protocol.FileTransfer
import com.taltaro.support.protocol.MiniJson
import com.taltaro.support.protocol.StorageBrowser
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import java.io.File
import java.net.URLConnection
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Der Fernwartungsteil einer laufenden Sitzung: Raum, Einwilligung, Dateien und Speicherzugriff.
 * Alles läuft auf dem Hauptthread; Netz und Dateisystem auf Dispatchers.IO.
 */
object RemoteEngine {

    val client = AgentClient()
    val gate = ConsentGate()

    var code = ""
        private set
    var agentKey = ""
        private set
    var secret = ""
        private set
    var connected = false
        private set
    var share = false
    var pendingPair: JSONObject? = null
    var bundleApproved = false
    var bundleControl = false
    var bundleStorage = false

    /** The helper asked for control; the panel asks the person. */
    var requested = false
        private set
    var lastNote: String? = null
        private set
    var lastMessage: String? = null
        private set

    /** Redraws the SessionPanel. */
    var listener: (() -> Unit)? = null

    private var context: Context? = null
    private var room: Room? = null
    private var scope: CoroutineScope? = null
    private var storage: StorageBrowser? = null
    private val files = HashMap<String, FileTransfer>()
    private var seq = 0L

    fun connect(context: Context, response: AgentApi.StartResponse, secret: String) {
        this.context = context.applicationContext
        code = response.code
        agentKey = response.key
        this.secret = secret
        val room = LiveKit.create(context.applicationContext).also { this.room = it }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main).also { this.scope = it }
        scope.launch { connectEvents(room) }
        scope.launch { pollPairs() }
        scope.launch { watchdog() }
        scope.launch {
            try {
                room.connect(response.url, response.token)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                note("Verbindung zum Support fehlgeschlagen")
                return@launch
            }
            connected = true
            if (bundleApproved) activateBundle()
            changed()
        }
    }

    fun stop() {
        scope?.cancel()
        scope = null
        room?.disconnect()
        room = null
        clearBundle()
        abortFiles()
        gate.clear()
        code = ""
        agentKey = ""
        secret = ""
        pendingPair = null
        share = false
        connected = false
        requested = false
        changed()
    }

    fun changed() {
        listener?.invoke()
    }

    fun message(text: String) {
        lastMessage = text
        changed()
    }

    fun note(text: String) {
        lastNote = text
        changed()
    }

    /** Tells the helper what the person approved; storage opens only with its approval. */
    fun activateBundle() {
        send(mapOf("type" to "bundle", "control" to bundleControl, "storage" to bundleStorage))
        if (bundleStorage && storage == null) {
            storage = StorageBrowser(listOf("Interner Speicher" to Environment.getExternalStorageDirectory())) { bundleStorage }
        }
    }

    fun clearBundle() {
        bundleApproved = false
        bundleControl = false
        bundleStorage = false
        requested = false
        storage?.close()
        storage = null
    }

    fun abortFiles() {
        files.values.forEach(FileTransfer::abort)
        files.clear()
    }

    fun revoke(reason: String) {
        if (!gate.control) return
        gate.revoke()
        send(mapOf("type" to "control", "granted" to false, "reason" to reason))
        report("control-revoked:$reason")
        changed()
    }

    /** The person's consent from the panel. */
    fun grant() {
        if (!requested || !bundleControl) return
        if (gate.grant(SystemClock.elapsedRealtime())) {
            send(mapOf("type" to "control", "granted" to true))
            report("control-granted")
        }
        changed()
    }

    fun startShare(data: Intent) {
        val room = room ?: return
        scope?.launch {
            room.localParticipant.setScreenShareEnabled(true, data)
            share = true
            changed()
        }
    }

    fun receive(event: RoomEvent.DataReceived) {
        val sender = event.participant?.identity?.value ?: return
        val data = try {
            MiniJson.parseObject(event.data.toString(Charsets.UTF_8))
        } catch (_: MiniJson.ParseError) {
            return
        }
        val gen = data["gen"] as? Long ?: return
        val now = SystemClock.elapsedRealtime()
        if (data["type"] == "hello") {
            if (gate.bind(sender, gen, now)) {
                SupportSession.viewerConnected()
                if (bundleApproved) activateBundle()
                changed()
            }
            return
        }
        if (!gate.matches(sender, gen)) return
        try {
            when (data["type"]) {
                "ping" -> gate.ping(sender, gen, now)
                "control-request" -> if (bundleControl) {
                    requested = true
                    changed()
                }
                "input" -> if (gate.permits(now)) input(data)
                "file-start", "file-chunk", "file-end" -> file(data)
                "storage-list", "storage-search", "storage-read" -> storage(data)
                "chat" -> {
                    val text = data["text"] as String
                    LocalTranslation.translate(text, data["lang"] as String, LocalTranslation.language()) { result, error ->
                        message("Support: ${result ?: "$text ($error)"}")
                    }
                }
            }
        } catch (_: RuntimeException) {
            // Malformed: dropped.
        }
    }

    private fun input(data: Map<String, Any?>) {
        val service = RemoteAccessibilityService.instance ?: return
        when (data["action"]) {
            "tap" -> {
                val x = (data["x"] as Number).toFloat()
                val y = (data["y"] as Number).toFloat()
                require(x in 0f..1f && y in 0f..1f)
                service.tap(x, y)
            }
            "back" -> service.back()
            "home" -> service.home()
        }
    }

    private fun file(data: Map<String, Any?>) {
        val id = data["id"] as String
        try {
            check(bundleApproved) { "Dateiübertragung nicht freigegeben" }
            when (data["type"]) {
                "file-start" -> {
                    files.remove(id)?.abort()
                    val size = Math.toIntExact(data["size"] as Long)
                    files[id] = FileTransfer(id, data["name"] as String, size, data["hash"] as String, data["mime"] as? String ?: "")
                }
                "file-chunk" -> files.getValue(id).append(
                    Math.toIntExact(data["index"] as Long),
                    Base64.decode(data["data"] as String, Base64.DEFAULT),
                )
                else -> {
                    val transfer = files.remove(id) ?: error("Unbekannte Übertragung")
                    val bytes = transfer.finish()
                    File(context!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), transfer.name).writeBytes(bytes)
                    message("Datei empfangen: ${transfer.name}")
                    send(mapOf("type" to "file-saved", "id" to id))
                }
            }
        } catch (e: Exception) {
            files.remove(id)?.abort()
            send(mapOf("type" to "file-error", "id" to id, "message" to (e.message ?: e.javaClass.simpleName)))
        }
    }

    private fun storage(data: Map<String, Any?>) {
        scope?.launch {
            try {
                val browser = storage ?: error("Speicherzugriff nicht freigegeben")
                val handle = data["handle"] as String
                when (data["type"]) {
                    "storage-list" -> page(withContext(Dispatchers.IO) {
                        browser.list(handle, Math.toIntExact(data["offset"] as? Long ?: 0))
                    })
                    "storage-search" -> page(withContext(Dispatchers.IO) { browser.search(handle, data["query"] as String) })
                    else -> {
                        val (entry, bytes) = withContext(Dispatchers.IO) { browser.read(handle) }
                        sendFile(entry.name, bytes)
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                send(mapOf("type" to "storage-error", "message" to (e.message ?: e.javaClass.simpleName)))
            }
        }
    }

    private fun page(page: StorageBrowser.Page) = send(
        mapOf(
            "type" to "storage-page",
            "handle" to page.handle,
            "path" to page.path,
            "parent" to page.parent,
            "entries" to page.entries.map { (handle, entry) ->
                mapOf("handle" to handle, "name" to entry.name, "directory" to entry.directory, "size" to entry.size)
            },
            "more" to page.more,
            "partial" to page.partial,
        ),
    )

    private fun sendFile(name: String, bytes: ByteArray) {
        val id = UUID.randomUUID().toString()
        val mime = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        send(mapOf("type" to "file-start", "id" to id, "name" to name, "size" to bytes.size, "hash" to FileTransfer.sha(bytes), "mime" to mime))
        (bytes.indices step FileTransfer.CHUNK).forEachIndexed { index, from ->
            val chunk = bytes.copyOfRange(from, minOf(bytes.size, from + FileTransfer.CHUNK))
            send(mapOf("type" to "file-chunk", "id" to id, "index" to index, "data" to Base64.encodeToString(chunk, Base64.NO_WRAP)))
        }
        send(mapOf("type" to "file-end", "id" to id))
    }

    private fun send(message: Map<String, Any?>) {
        val room = room ?: return
        scope?.launch { room.localParticipant.publishData(MiniJson.write(message).toByteArray()) }
    }

    /** Reports to the server's audit log with a rising sequence number. */
    private fun report(event: String) {
        val code = code
        val key = agentKey
        val seq = ++seq
        scope?.launch(Dispatchers.IO) { runCatching { client.event(code, key, event, seq) } }
    }
}
