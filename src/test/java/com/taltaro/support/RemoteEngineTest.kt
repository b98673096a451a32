/*
 * Exercises RemoteEngine from the helper's side. Each test starts a session with Harness.started()
 * and then sends "hello" from viewer:1 with generation 1, which binds that participant as the
 * peer. Messages enter through Harness.helper, which posts a DataReceived event and idles the main
 * looper. Replies are read from published() and from the event record the agent server keeps per
 * code. The tests cover joining and leaving, consent and the watchdog for control, file receipt
 * with its hash check, read-only storage browsing, chat translation, and dropping foreign or stale
 * senders.
 */
package com.taltaro.support

import android.os.Environment
import android.os.Looper
import android.util.Base64
import com.taltaro.support.Harness.agent
import com.taltaro.support.Harness.helper
import com.taltaro.support.Harness.idle
import com.taltaro.support.Harness.published
import com.taltaro.support.Harness.waitFor
import com.taltaro.support.protocol.FileTransfer
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Participant
import io.livekit.android.room.Room
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The helper's side of a running session, through the stand-in room. */
@RunWith(RobolectricTestRunner::class)
class RemoteEngineTest {

    /**
     * Before each test the session runs and viewer:1 is bound, using helper's defaults of that
     * sender and gen 1.
     */
    @Before
    fun setUp() {
        Harness.started()
        helper("hello")
    }

    @After
    fun tearDown() = Harness.finish()

    /**
     * The newest message the device published.
     */
    private fun last() = published().last()

    /**
     * The event values the agent server holds for the engine's current code.
     */
    private fun events() = agent.sessions[RemoteEngine.code]!!.events.values.toList()

    @Test
    fun helperJoinsThenLeavingRevokesAndClears() {
        assertEquals("viewer:1", RemoteEngine.gate.peer)
        // The join swaps the 10-minute code deadline for the 2-hour limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        // The session is still active after 11 minutes, so the code deadline no longer applies
        // once a helper has joined.
        assertTrue(SupportSession.isActive)
        // Sets the bundle flags directly, so the disconnect below can show that they are cleared.
        RemoteEngine.bundleApproved = true
        RemoteEngine.bundleControl = true
        helper("control-request")
        helper("ping")
        RemoteEngine.grant()
        // Posts the helper leaving the room, as the room would.
        Room.connected!!.events.post(RoomEvent.ParticipantDisconnected(Room.connected!!, Harness.viewer))
        idle()
        assertFalse(RemoteEngine.gate.control)
        assertNull(RemoteEngine.gate.peer)
        assertFalse(RemoteEngine.bundleApproved || RemoteEngine.requested)
        assertEquals("Support getrennt", RemoteEngine.lastNote)
        // On the server the grant is followed by a revoke with reason viewer-left; both arrive
        // from a background thread, hence the polling.
        waitFor { events() == listOf("control-granted", "control-revoked:viewer-left") }
    }

    @Test
    fun controlOnlyWithConsentAndFreshPings() {
        // A connected accessibility service whose shadow records gestures and global actions. The
        // finally block unbinds it so no later test sees this instance.
        val service = Harness.accessibility()
        try {
            RemoteEngine.bundleControl = true
            // Before any consent, input is dropped and no global action is performed.
            helper("input", "action" to "back")
            assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
            helper("control-request")
            // A request only marks control as requested; control itself waits for grant().
            assertTrue(RemoteEngine.requested)
            RemoteEngine.grant()
            idle()
            // The device confirms the grant to the helper with a control message.
            assertEquals(mapOf("type" to "control", "granted" to true), last())
            // The tap at fractions 0.5 and 0.25 becomes one dispatched gesture, and home becomes
            // one global action.
            helper("input", "action" to "tap", "x" to 0.5, "y" to 0.25)
            helper("input", "action" to "home")
            assertEquals(1, shadowOf(service).gesturesDispatched.size)
            assertEquals(listOf(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
            // No ping for more than 6 s: the watchdog takes control back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
            assertFalse(RemoteEngine.gate.control)
            // The revoke message names watchdog as its reason.
            assertEquals("watchdog", last()["reason"])
            helper("input", "action" to "back")
            // After the revoke, input is ignored again: the count of global actions stays at 1.
            assertEquals(1, shadowOf(service).globalActionsPerformed.size)
        } finally {
            service.onUnbind(null)
        }
    }

    /**
     * Sends a whole file as file-start, one Base64 chunk at index 0 and file-end. The hash
     * defaults to the SHA of the bytes sent; passing another hash forces a mismatch.
     */
    private fun sendFile(id: String, bytes: ByteArray, hash: String = FileTransfer.sha(bytes)) {
        helper("file-start", "id" to id, "name" to "notiz.txt", "size" to bytes.size, "hash" to hash, "mime" to "text/plain")
        helper("file-chunk", "id" to id, "index" to 0, "data" to Base64.encodeToString(bytes, Base64.NO_WRAP))
        helper("file-end", "id" to id)
    }

    @Test
    fun fileLandsInDownloadsAndWrongHashIsRefused() {
        RemoteEngine.bundleApproved = true
        sendFile("f1", "Hallo".toByteArray())
        // With the bundle approved, the file lands in the app's external Downloads folder under
        // the name the helper gave.
        val saved = File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "notiz.txt")
        assertEquals("Hallo", saved.readText())
        assertEquals("Datei empfangen: notiz.txt", RemoteEngine.lastMessage)
        assertEquals(mapOf("type" to "file-saved", "id" to "f1"), last())
        // A second file with the same name but the hash of "Hallo" fails the check, so the device
        // answers file-error and the earlier file keeps its content.
        sendFile("f2", "Anders".toByteArray(), FileTransfer.sha("Hallo".toByteArray()))
        assertEquals("file-error", last()["type"])
        assertEquals("Hallo", saved.readText())
    }

    @Test
    fun storageIsReadOnlyWhileApproved() {
        // Builds a Fotos folder holding one file on the external storage root.
        File(Environment.getExternalStorageDirectory(), "Fotos").mkdirs()
        File(Environment.getExternalStorageDirectory(), "Fotos/urlaub.txt").writeText("Strand")
        RemoteEngine.bundleApproved = true
        RemoteEngine.bundleStorage = true
        // activateBundle applies the approved storage flag, which makes storage requests
        // answerable.
        RemoteEngine.activateBundle()
        idle()
        // Sends a request and waits for a newer published message that is not a file-chunk, so a
        // read's chunks are passed over until the message after them lands.
        fun request(type: String, vararg fields: Pair<String, Any?>): Map<String, Any?> {
            val before = published().size
            helper(type, *fields)
            waitFor { published().size > before && last()["type"] != "file-chunk" }
            return last()
        }
        // Listing root returns exactly one volume; the search then uses that volume's handle.
        val volume = (request("storage-list", "handle" to "root", "offset" to 0)["entries"] as List<*>).single() as Map<*, *>
        val hits = request("storage-search", "handle" to volume["handle"], "query" to "urlaub")["entries"] as List<*>
        val file = hits.single() as Map<*, *>
        assertEquals("urlaub.txt", file["name"])
        // File content arrives in file-chunk messages, and the test decodes the newest one.
        request("storage-read", "handle" to file["handle"])
        val chunk = published().last { it["type"] == "file-chunk" }["data"] as String
        assertEquals("Strand", String(Base64.decode(chunk, Base64.DEFAULT)))
        // Clearing the bundle withdraws storage, so the same volume handle now yields
        // storage-error.
        RemoteEngine.clearBundle()
        assertEquals("storage-error", request("storage-list", "handle" to volume["handle"], "offset" to 0)["type"])
    }

    @Test
    fun chatIsTranslatedOrShownWithError() {
        // German text is shown unchanged, prefixed "Support: ".
        helper("chat", "text" to "Hallo", "lang" to "de")
        assertEquals("Support: Hallo", RemoteEngine.lastMessage)
        // For an unsupported language the original text is shown with a note appended.
        helper("chat", "text" to "Hallo", "lang" to "klingonisch")
        assertEquals("Support: Hallo (Sprache nicht unterstützt)", RemoteEngine.lastMessage)
    }

    @Test
    fun onlyTheBoundHelperIsHeard() {
        // Three messages that must be dropped: one from viewer:2, which is not the bound peer; one
        // with gen 0, older than the bound gen 1; and one without text.
        helper("chat", "text" to "fremd", "lang" to "de", from = Participant(Participant.Identity("viewer:2")))
        helper("chat", "text" to "alt", "lang" to "de", gen = 0)
        helper("chat", "lang" to "de")
        assertNull(RemoteEngine.lastMessage?.takeIf { it.startsWith("Support: fremd") || it.startsWith("Support: alt") })
        helper("chat", "text" to "ok", "lang" to "de")
        // The bound helper with the current generation is heard.
        assertEquals("Support: ok", RemoteEngine.lastMessage)
    }
}
