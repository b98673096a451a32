package com.taltaro.support

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.taltaro.support.protocol.ControlSetup
import com.taltaro.support.protocol.ControlSetup.Step
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Das Panel unter dem Code: Einrichtungsschritte, Verbindungsanfragen des Supports, Hinweise.
 */
class SessionPanel(private val activity: Activity, container: LinearLayout) {

    private val step = TextView(activity)
    private val action = Button(activity)
    private val pair = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val pairText = TextView(activity)
    private val allowControl = CheckBox(activity).apply { text = "Steuerung erlauben" }
    private val allowStorage = CheckBox(activity).apply { text = "Dateien ansehen erlauben" }
    private val note = TextView(activity)
    private val message = TextView(activity)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val listener: () -> Unit = { advance() }

    /** The guide after "Support starten" runs each step's action once. */
    private var guiding = false
    private var launched: Step? = null
    private var visible = false

    init {
        pair.addView(pairText)
        pair.addView(allowControl)
        pair.addView(allowStorage)
        pair.addView(Button(activity).apply { text = "Annehmen"; setOnClickListener { answer(true) } })
        pair.addView(Button(activity).apply { text = "Ablehnen"; setOnClickListener { answer(false) } })
        listOf(step, action, pair, note, message).forEach(container::addView)
        action.setOnClickListener { act(current()) }
        RemoteEngine.listener = listener
        render()
    }

    fun beginSetup() {
        guiding = true
        launched = null
        advance()
    }

    fun resumed() {
        visible = true
        advance()
    }

    fun pause() {
        visible = false
    }

    fun close() {
        if (RemoteEngine.listener === listener) RemoteEngine.listener = null
        scope.cancel()
    }

    fun permissionResult(requestCode: Int, granted: Boolean) {
        // Without the notification permission sharing still works, only without its notice.
        if (requestCode == REQUEST_NOTIFICATIONS) capture()
    }

    fun result(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CAPTURE) return
        if (resultCode == Activity.RESULT_OK && data != null) {
            RemoteEngine.startShare(data)
        } else {
            RemoteEngine.message("Bildschirmfreigabe abgelehnt – der Support sieht Ihren Bildschirm nicht.")
        }
    }

    private fun current(): Step = ControlSetup.next(
        (SupportSession.state as? SupportSession.State.Running)?.info?.code,
        RemoteEngine.code,
        RemoteEngine.gate.control,
        RemoteEngine.share,
        RemoteAccessibilityService.instance != null,
        RemoteEngine.requested,
    )

    private fun advance() {
        val current = render()
        if (!guiding || !visible) return
        when (current) {
            Step.CONNECT -> Unit
            Step.SCREEN, Step.ACCESSIBILITY -> if (launched != current) {
                launched = current
                act(current)
            }
            else -> guiding = false
        }
    }

    /** Shows the current step and returns it. */
    private fun render(): Step {
        val current = current()
        step.text = when (current) {
            Step.CONNECT -> "Verbindung wird aufgebaut …"
            Step.SCREEN -> "Schritt 1: Bildschirm für den Support freigeben."
            Step.ACCESSIBILITY -> "Schritt 2: Bedienungshilfe „Taltaro Support“ einschalten."
            Step.WAIT_FOR_SUPPORT -> "Bereit. Warten auf den Support …"
            Step.CONSENT -> "Der Support bittet darum, Ihr Gerät zu steuern."
            Step.DONE -> "Der Support steuert Ihr Gerät."
        }
        val label = when (current) {
            Step.SCREEN -> "Bildschirm teilen"
            Step.ACCESSIBILITY -> "Bedienungshilfen öffnen"
            Step.CONSENT -> "Steuerung erlauben"
            Step.DONE -> "Steuerung pausieren"
            else -> null
        }
        action.text = label
        action.visibility = if (label == null) View.GONE else View.VISIBLE
        val request = RemoteEngine.pendingPair
        pair.visibility = if (request == null) View.GONE else View.VISIBLE
        pairText.text = "„${request?.optString("name")}“ möchte sich verbinden. Was darf der Support?"
        note.text = RemoteEngine.lastNote
        message.text = RemoteEngine.lastMessage
        return current
    }

    private fun act(step: Step) {
        when (step) {
            Step.SCREEN -> if (!SupportQuickAccess.requestNotifications(activity, REQUEST_NOTIFICATIONS)) capture()
            Step.ACCESSIBILITY -> activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            Step.CONSENT -> RemoteEngine.grant()
            Step.DONE -> RemoteEngine.revoke("user")
            else -> Unit
        }
    }

    private fun capture() {
        val projection = activity.getSystemService(MediaProjectionManager::class.java)
        activity.startActivityForResult(projection.createScreenCaptureIntent(), REQUEST_CAPTURE)
    }

    private fun answer(accepted: Boolean) {
        val request = RemoteEngine.pendingPair ?: return
        scope.launch {
            answerPairJob(
                RemoteEngine.code, accepted, allowControl.isChecked, allowStorage.isChecked,
                request, RemoteEngine.secret, RemoteEngine.agentKey,
            )
        }
    }

    private companion object {
        // 607 belongs to SupportQuickAccess.
        const val REQUEST_NOTIFICATIONS = 608
        const val REQUEST_CAPTURE = 609
    }
}
