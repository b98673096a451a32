package com.taltaro.support

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.taltaro.support.protocol.AgentApi
import com.taltaro.support.protocol.ProtocolV2
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Verwaltet die Support-Sitzung; Beobachter werden über jede Zustandsänderung
 * benachrichtigt.
 */
object SupportSession {

    /** Alles, was die Anzeige braucht — nicht mehr. */
    class Info(val code: String, val secret: String, val expiresAtElapsed: Long) {
        val codeDisplay: String get() = ProtocolV2.formatCode(code)
        val secretDisplay: String get() = ProtocolV2.formatSecret(secret)
        val link: String get() = ProtocolV2.remoteLink(code, secret)

        /**
         * Only the code appears in the string form, so logging an Info never shows the secret.
         */
        override fun toString(): String = "Info(code=$code)"
    }

    sealed interface State {
        data object Idle : State
        data object Starting : State
        class Running(val info: Info) : State
        data class Ended(val expired: Boolean) : State
        data class Failed(val message: String) : State
    }

    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "zr-agent-api").apply { isDaemon = true }
    }
    private val client = AgentClient()

    /** Sicherheitslimit ab dem Beitritt des Helfers: 2 Stunden. */
    private const val SAFETY_LIMIT_MS = 2L * 60 * 60 * 1000

    var state: State = State.Idle
        private set
    private val listeners = LinkedHashSet<(State) -> Unit>()

    fun observe(listener: (State) -> Unit) {
        listeners.add(listener)
        // A new listener receives the current state at once.
        listener(state)
    }
    fun unobserve(listener: (State) -> Unit) { listeners.remove(listener) }

    val isActive: Boolean get() = state is State.Starting || state is State.Running

    private var joined = false

    private var agentCode: String? = null
    private var agentKey: String? = null
    /** Erhöht sich je Versuch: ein gestarteter Aufbau, dessen Antwort kommt,
     *  obwohl längst storniert wurde, wird beendet statt zu erscheinen. */
    private var gen = 0

    /**
     * Beim ersten Beitritt des Helfers gilt nicht mehr die Frist des Codes,
     * sondern ein festes Sicherheitslimit.
     */
    fun viewerConnected() {
        if (joined) return
        joined = true
        // The first join swaps the code deadline for a fixed two hours from now. Later joins
        // return early and do not extend it.
        main.removeCallbacks(expire)
        main.postDelayed(expire, SAFETY_LIMIT_MS)
    }

    fun start(context: Context, hostname: String, os: String) {
        if (isActive) return
        joined = false
        val myGen = ++gen
        set(State.Starting)

        io.execute {
            var granted: AgentApi.StartResponse? = null
            try {
                // t0 VOR dem Aufbau: die Anzeige darf nie eine anbieterseitige
                // Laufzeit zugesprochen bekommen, die noch den Rückweg enthält.
                val t0 = SystemClock.elapsedRealtime()
                val started = client.start(hostname, os, context.applicationContext)
                // Kept outside the try body so the catch block can release a code that was granted
                // before a later step failed.
                granted = started.response
                val expiresAt = AgentApi.codeDeadline(
                    t0, SystemClock.elapsedRealtime(), started.response.expires, started.serverDate
                )
                val secret = ProtocolV2.newSecret()
                // Anmeldung mit dem neuen Geheimnis vorab prüfen.
                client.check(started.response.code, started.response.key,
                    ProtocolV2.authCheck(secret, started.response.code))
                val response = started.response
                main.post {
                    // end() and every newer start() bump gen, so a mismatch means this attempt was
                    // cancelled or replaced while the request ran.
                    if (myGen != gen) {
                        // Storniert oder ersetzt, während wir warteten: den
                        // vergebenen Code wieder freigeben.
                        io.execute { runCatching { client.end(response.code, response.key) } }
                        return@post
                    }
                    RemoteEngine.connect(context, response, secret)
                    agentCode = response.code
                    agentKey = response.key
                    set(State.Running(Info(response.code, secret, expiresAt)))
                    // checkExpiry() may already end the session if setup took past the deadline.
                    // Otherwise the remaining time is scheduled, e.g. expiresAt 600000 with now
                    // 540000 fires after 60000 ms.
                    if (checkExpiry())
                        main.postDelayed(expire, expiresAt - SystemClock.elapsedRealtime())
                }
            } catch (e: Exception) {
                // Einen bereits vergebenen Code wieder freigeben.
                granted?.let { runCatching { client.end(it.code, it.key) } }

                // Lesbare Meldung statt Stacktrace.
                val message = when (e) {
                    is AgentApi.ApiError -> e.message ?: "Serverfehler"
                    // Nur der Klassenname, nicht e.message.
                    is IOException -> "Keine Verbindung zum Server (${e.javaClass.simpleName})."
                    else -> e.message ?: e.javaClass.simpleName
                }
                // A failure from a cancelled or replaced attempt is dropped so it cannot overwrite
                // the newer state.
                main.post { if (myGen == gen) set(State.Failed(message)) }
            }
        }
    }

    /** Liegt das Limit hinter uns, beenden wir — wer mittendrin sitzt, ist nicht
     *  betroffen. True, solange die Sitzung weiterlaufen darf. */
    fun checkExpiry(): Boolean {
        val info = (state as? State.Running)?.info ?: return false
        // Once a helper has joined, the code deadline no longer ends the session; only the expire
        // runnable does.
        if (!joined && SystemClock.elapsedRealtime() >= info.expiresAtElapsed) {
            end(expired = true); return false
        }
        return true
    }

    /** Beendet die Sitzung, stoppt die Übertragung und gibt den Code frei. */
    fun end(expired: Boolean = false) {
        // Ending twice is a no-op, so the code is released only once.
        if (!isActive) return
        RemoteEngine.stop()
        val code = agentCode
        val key = agentKey
        joined = false
        // Bumping gen makes any start() reply still in flight release its code instead of showing
        // it.
        ++gen
        main.removeCallbacks(expire)
        agentCode = null
        agentKey = null
        SecretClipboard.discard()
        set(State.Ended(expired))
        if (code != null && key != null) {
            io.execute { runCatching { client.end(code, key) } }
        }
    }

    /**
     * Does nothing while Starting or Running.
     */
    fun reset() { if (!isActive) set(State.Idle) }

    private val expire = Runnable { end(expired = true) }

    private fun set(s: State) {
        state = s
        // Iterates over a copy so a listener may unobserve itself during the callback.
        listeners.toList().forEach { it(s) }
    }
}
