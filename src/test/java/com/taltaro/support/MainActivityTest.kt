/*
 * Drives MainActivity under Robolectric against the shared agent server from Harness, covering
 * start, server failure, sharing, copying, ending, back, code expiry, retry and a QR bitmap round
 * trip. Most tests begin with Harness.started(), which taps start and waits until the session is
 * Running and the room is connected. Assertions then read visible texts and visibilities, the
 * agent's session table and RemoteEngine fields. Because SupportSession and RemoteEngine are
 * objects shared across tests, tearDown ends and resets them after every test.
 */
package com.taltaro.support

import agent.AgentServer
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.taltaro.support.Harness.agent
import com.taltaro.support.Harness.finish
import com.taltaro.support.Harness.started
import com.taltaro.support.Harness.waitFor
import com.taltaro.support.protocol.ProtocolV2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Runs after every test, even a failing one, so no running session or engine state leaks into
     * the next test.
     */
    @After
    fun tearDown() = finish()

    /**
     * Reads a TextView's text as a String, so assertions can compare it with plain string
     * literals.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsCodeAndExpiryAndConnectsTheRoom() {
        val activity = started().get()
        // The cast throws if the session is not Running; started() has already waited for that
        // state.
        val code = (SupportSession.state as SupportSession.State.Running).info.code
        assertTrue(ProtocolV2.isValidCode(code))
        // The screen shows the formatted code, which RulesTest shows grouping "123456789" as "123
        // 456 789".
        assertEquals(ProtocolV2.formatCode(code), activity.text(R.id.code))
        assertTrue(activity.text(R.id.status).startsWith("Warten auf den Support – Code gültig bis "))
        // The engine must carry the same code the session got from the server.
        assertEquals(code, RemoteEngine.code)
        // The check proves the session secret to the server.
        assertEquals(ProtocolV2.authCheck(RemoteEngine.secret, code), agent.sessions[code]!!.check)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.retry).visibility)
    }

    @Test
    fun serverErrorShowsMessageAndRetry() {
        // Touching agent creates the lazy server, which sets taltaro.api before the activity
        // builds its client.
        agent
        // The server lives for the whole run, so the original route is kept and restored in
        // finally; leaving the 429 reply in place would make later starts fail.
        val route = agent.routes.getValue("agent-start")
        agent.routes["agent-start"] = { AgentServer.Reply(429) }
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.findViewById<Button>(R.id.start).performClick()
            waitFor { SupportSession.state is SupportSession.State.Failed }
            // HTTP 429 gets its own German text rather than the generic status message.
            assertEquals("Fehler: Zu viele Anfragen. Bitte in einigen Minuten erneut versuchen.", activity.text(R.id.status))
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.retry).visibility)
        } finally {
            agent.routes["agent-start"] = route
        }
    }

    @Test
    fun shareOpensChooserWithCode() {
        val activity = started().get()
        activity.findViewById<Button>(R.id.share).performClick()
        // nextStartedActivity hands over the intent the share button started, which is a chooser
        // wrapping the actual send intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The send intent travels inside the chooser's EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Taltaro Support – Sitzungscode: ${activity.text(R.id.code)}", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun copyPutsSensitiveCodeAndEndClearsItOnceFocused() {
        val controller = started()
        val activity = controller.get()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        activity.findViewById<Button>(R.id.copy).performClick()
        val clip = clipboard.primaryClip!!
        assertEquals(activity.text(R.id.code), clip.getItemAt(0).text)
        // EXTRA_IS_SENSITIVE marks the clip as sensitive, which lets the system hide the code in
        // clipboard previews.
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        // Without window focus Android refuses the clipboard: the code goes once focus returns.
        controller.windowFocusChanged(false)
        activity.findViewById<Button>(R.id.end).performClick()
        // Ending while the window has no focus leaves the clip in place.
        assertTrue(clipboard.hasPrimaryClip())
        controller.windowFocusChanged(true)
        // Regaining focus runs the clearing that was held back.
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun endReleasesCodeAndStopsEngine() {
        val activity = started().get()
        val code = RemoteEngine.code
        activity.findViewById<Button>(R.id.end).performClick()
        // Ended(false) is an end by the person; codeExpiryEndsSession shows Ended(true) for an
        // expired code.
        assertEquals(SupportSession.State.Ended(false), SupportSession.state)
        assertEquals("Sitzung beendet.", activity.text(R.id.status))
        assertEquals("", RemoteEngine.code)
        // The code is released on the server from a background thread, so the test polls instead
        // of asserting at once.
        waitFor { !agent.sessions.containsKey(code) }
    }

    @Test
    fun backAsksBeforeEnding() {
        val activity = started().get()
        // The session must still be active after back; only the confirmation dialog ends it.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(SupportSession.isActive)
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        // The positive button confirms. The following idle lets the work posted by the click run,
        // after which the activity is finishing.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.idle()
        assertEquals(SupportSession.State.Ended(false), SupportSession.state)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun codeExpiryEndsSession() {
        val activity = started().get()
        // idleFor advances the looper clock by 11 minutes, past the 600_000 ms code deadline
        // checked in RulesTest, so the expiry fires without real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(11))
        assertEquals(SupportSession.State.Ended(true), SupportSession.state)
        assertEquals("Der Code ist abgelaufen.", activity.text(R.id.status))
    }

    @Test
    fun retryShowsIntroAgain() {
        val activity = started().get()
        activity.findViewById<Button>(R.id.end).performClick()
        // After an end, retry brings back the intro view and hides the status line.
        activity.findViewById<Button>(R.id.retry).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.intro).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.status).visibility)
    }

    @Test
    fun qrBitmapReadsBack() {
        // Renders a link of the same shape as ProtocolV2.remoteLink at 240 pixels, then reads
        // every pixel back.
        val bitmap = QrBitmap.render("https://support.example/r#123456789.ab", 240)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Only pure black or white pixels, with no grey in between.
        assertTrue(pixels.all { it == android.graphics.Color.BLACK || it == android.graphics.Color.WHITE })
        // ZXing decodes the pixel array; getting the same text back shows the bitmap is a readable
        // QR code.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals("https://support.example/r#123456789.ab", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }
}
