package com.taltaro.support

import agent.AgentServer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.taltaro.support.protocol.MiniJson
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Participant
import io.livekit.android.room.Room
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the tests share: the agent stand-in, the app started as a person would, the helper's side. */
object Harness {
    /** One server for the whole run: the app's AgentClient keeps the address it was made with. */
    val agent: AgentServer by lazy { AgentServer().also { System.setProperty("taltaro.api", it.base) } }

    val viewer = Participant(Participant.Identity("viewer:1"))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done], while the app's background threads work. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Zeitüberschreitung" }
            Thread.sleep(5)
        }
    }

    /** MainActivity, "Support starten" tapped and the session running with its room connected. */
    fun started(): ActivityController<MainActivity> {
        agent
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<Button>(R.id.start).performClick()
        waitFor { SupportSession.state is SupportSession.State.Running && RemoteEngine.connected }
        return controller
    }

    fun finish() {
        SupportSession.end()
        SupportSession.reset()
        idle()
    }

    /** The accessibility service, connected as the system would. */
    fun accessibility(): RemoteAccessibilityService = Robolectric.setupService(RemoteAccessibilityService::class.java).also {
        RemoteAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
    }

    /** The visible view under [root] that shows [text]. */
    fun find(root: View, text: String): View? = when {
        root.visibility != View.VISIBLE -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /** The helper sends a message into the room. */
    fun helper(type: String, vararg fields: Pair<String, Any?>, from: Participant = viewer, gen: Long = 1) {
        val room = Room.connected!!
        val data = MiniJson.write(mapOf("type" to type, "gen" to gen, *fields)).toByteArray()
        room.events.post(RoomEvent.DataReceived(room, data, from, null))
        idle()
    }

    /** What the device sent to the room, oldest first. */
    fun published(): List<Map<String, Any?>> =
        Room.connected!!.localParticipant.published.map { MiniJson.parseObject(it.toString(Charsets.UTF_8)) }
}
