/*
 * Tests the panel a person uses during a session: the guide through notifications, screen sharing
 * and the accessibility setting, pair requests from a viewer, and granting and pausing control.
 * The controller is built when JUnit creates the test instance, so each test begins with a
 * connected session, and tearDown unbinds any service and ends the session. Buttons are found by
 * their visible text under R.id.session, clicked, and followed by an idle main looper.
 */
package com.taltaro.support

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.View
import com.taltaro.support.Harness.agent
import com.taltaro.support.Harness.find
import com.taltaro.support.Harness.helper
import com.taltaro.support.Harness.idle
import com.taltaro.support.Harness.waitFor
import io.livekit.android.room.Room
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The person's side: the panel under the code in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SessionPanelTest {

    /**
     * Property initializers run each time JUnit creates the instance, which happens once per test.
     */
    private val controller = Harness.started()
    private val activity get() = controller.get()
    private val session: View get() = activity.findViewById(R.id.session)
    private var service: RemoteAccessibilityService? = null

    @After
    fun tearDown() {
        // Unbinds the service before finishing, so it doesn't outlive this test.
        service?.onUnbind(null)
        Harness.finish()
    }

    /**
     * find returns null if no visible view shows the text, so !! makes the test fail at this
     * point.
     */
    private fun click(text: String) {
        find(session, text)!!.performClick()
        idle()
    }

    @Test
    fun guideWalksThroughScreenShareAndAccessibility() {
        // Lets the guide's first step run; it asks for notification permission with request code
        // 608.
        idle()
        val shadow = shadowOf(activity)
        assertEquals(608, shadow.lastRequestedPermission.requestCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(608, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // After the permission result the guide starts the screen-capture request; cancelling it
        // leaves share off.
        val refused = shadow.nextStartedActivityForResult
        shadow.receiveResult(refused.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertFalse(RemoteEngine.share)
        // The guide asks once; after a refusal only the button asks again.
        assertNotEquals(609, shadow.nextStartedActivityForResult?.requestCode)
        // Step 1's text stays on screen after the refusal.
        assertNotNull(find(session, "Schritt 1: Bildschirm für den Support freigeben."))
        click("Bildschirm teilen")
        // A RESULT_OK answer with an intent turns on sharing in the room, and the guide then opens
        // the accessibility settings.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        idle()
        assertTrue(RemoteEngine.share && Room.connected!!.localParticipant.isScreenShareEnabled)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadow.nextStartedActivity.action)
        // Back from the settings with the service switched on.
        controller.pause()
        // Connecting the service while paused acts as if the person switched it on in the
        // settings.
        service = Harness.accessibility()
        controller.resume()
        assertNotNull(find(session, "Bereit. Warten auf den Support …"))
        // After resume, the panel reports ready and does not send the person back to the settings.
        assertNotEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadow.peekNextStartedActivity()?.action)
    }

    /**
     * Generates an RSA pair of the given size and calls the agent's viewer-pair handler directly
     * while holding the agent's monitor.
     */
    private fun pairRequest(bits: Int, answer: String, control: Boolean = false): Pair<Map<String, Any?>, java.security.KeyPair> {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair()
        val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        val id = synchronized(agent) {
            agent.routes.getValue("viewer-pair")(mapOf("code" to RemoteEngine.code, "name" to "Anna", "public_key" to publicKey))
        }.body["id"]
        // Advances the main looper two seconds so delayed work can run, then polls until the
        // pending pair carries this request's id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { RemoteEngine.pendingPair?.optString("id") == id }
        assertNotNull(find(session, "„Anna“ möchte sich verbinden. Was darf der Support?"))
        // Optionally grants control first, so the accepted bundle includes it.
        if (control) click("Steuerung erlauben")
        val before = RemoteEngine.lastMessage
        click(answer)
        // The answer leaves in the background, so the test waits for the resulting message.
        waitFor { RemoteEngine.lastMessage != before }
        // Reads what the app reported for this pair id.
        return synchronized(agent) { agent.routes.getValue("viewer-pair-result")(mapOf("id" to id)) }.body to keys
    }

    @Test
    fun pairRequestAcceptedDeclinedOrRefusedForShortKey() {
        val (accepted, keys) = pairRequest(2048, "Annehmen", control = true)
        // OAEP with SHA-256 and MGF1-SHA256: the capsule must decrypt to the session secret with
        // the viewer's private key.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        cipher.init(Cipher.DECRYPT_MODE, keys.private, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        assertEquals(RemoteEngine.secret, String(cipher.doFinal(Base64.decode(accepted["capsule"] as String, Base64.DEFAULT))))
        // Control was chosen and storage was not, and the device published the matching bundle
        // message.
        assertTrue(RemoteEngine.bundleControl && !RemoteEngine.bundleStorage)
        assertEquals(mapOf("type" to "bundle", "control" to true, "storage" to false), Harness.published().last())

        val (declined, _) = pairRequest(2048, "Ablehnen")
        assertEquals(false, declined["accepted"])
        // A decline carries an empty capsule.
        assertEquals("", declined["capsule"])
        assertEquals("Support-Anfrage abgelehnt.", RemoteEngine.lastMessage)

        // For a 1024-bit key the app sends no answer, so the result body is empty and the person
        // is asked to retry.
        val (short, _) = pairRequest(1024, "Annehmen")
        assertEquals(emptyMap<String, Any?>(), short)
        assertEquals("Anfrage konnte nicht beantwortet werden. Bitte erneut anfragen.", RemoteEngine.lastMessage)
    }

    @Test
    fun personGrantsAndPausesControl() {
        // Sharing is set and the accessibility service connected before the helper asks for
        // control.
        RemoteEngine.share = true
        service = Harness.accessibility()
        RemoteEngine.bundleControl = true
        helper("hello")
        helper("control-request")
        // The panel's button gives the consent that the helper's request is waiting for.
        click("Steuerung erlauben")
        assertTrue(RemoteEngine.gate.control)
        click("Steuerung pausieren")
        assertFalse(RemoteEngine.gate.control)
        // Pausing revokes control with reason user, and the grant button is shown again.
        assertEquals("user", Harness.published().last()["reason"])
        assertNotNull(find(session, "Steuerung erlauben"))
    }
}
