/*
 * Shows the support session page: a start view while idle, the session code and a status line
 * while running, and a retry button after an end or failure. Button clicks call into
 * SupportSession. Its state changes reach render through a listener that onStart registers and
 * onStop removes. The SessionPanel built in onCreate receives pause, resume, activity and
 * permission results and is closed in onDestroy. During an active session, back asks for
 * confirmation, and finishing the page ends the session.
 */
package com.taltaro.support

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import com.taltaro.support.protocol.ProtocolV2
import java.text.DateFormat
import java.util.Date

/**
 * Die geführte Sitzungsseite: Sie rendert den beobachteten Zustand von
 * SupportSession.
 */
class MainActivity : Activity() {

    private lateinit var intro: View
    private lateinit var session: View
    private lateinit var status: TextView
    private lateinit var retry: Button
    private lateinit var code: TextView
    private lateinit var secret: TextView
    private lateinit var qr: ImageView

    /**
     * Built in onCreate on the session container; several lifecycle callbacks below forward to it,
     * so it must exist before any of them runs.
     */
    private lateinit var panel: SessionPanel

    /**
     * Kept as one instance so that unobserve in onStop receives the same reference that observe
     * got in onStart; a fresh lambda there would not match.
     */
    private val listener: (SupportSession.State) -> Unit = { render(it) }

    /** Welcher Code gerade in der Oberfläche steht – erkennt Wechsel im laufenden Zustand. */
    private var shownCode: String? = null

    /** Die laufende Sitzung darf das normale Zurück nur per Rückfrage beenden. */
    private var confirmEnd: AlertDialog? = null

    /** Zurück-Geste ab Android 13. */
    private var backCallback: OnBackInvokedCallback? = null

    /**
     * Nach „Support starten" wird der Einrichtungsassistent einmal geöffnet,
     * sobald die Sitzung mit neuem Code sichtbar wird.
     */
    private var startGuided = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        applySystemBarInsets(findViewById(R.id.root))

        // Tablets/Desktop: Inhalt als zentrierte Spalte statt Vollbreite.
        findViewById<LinearLayout>(R.id.content).let { col ->
            col.layoutParams = col.layoutParams.apply {
                // Caps the column at 720 dp. For example, with density 2.0 a 1800 px screen gives
                // min(1800, 1440) = 1440 px, while a 1080 px phone keeps 1080 px.
                width = minOf(resources.displayMetrics.widthPixels, (720 * resources.displayMetrics.density).toInt())
            }
        }
        window.statusBarColor = Color.parseColor("#0E444B")
        window.navigationBarColor = Color.parseColor("#0E444B")

        intro = findViewById(R.id.intro)
        session = findViewById(R.id.session)
        status = findViewById(R.id.status)
        retry = findViewById(R.id.retry)
        code = findViewById(R.id.code)
        secret = findViewById(R.id.secret)
        qr = findViewById(R.id.qr)

        findViewById<Button>(R.id.start).setOnClickListener {
            // Set before starting, so the first Running state with a new code opens the setup
            // assistant once.
            startGuided = true
            SupportSession.start(
                this,
                hostname(),
                ProtocolV2.osName(Build.VERSION.RELEASE)
            )
        }
        findViewById<Button>(R.id.end).setOnClickListener { SupportSession.end() }
        findViewById<Button>(R.id.share).setOnClickListener { shareLink() }
        findViewById<Button>(R.id.copy).setOnClickListener { copySecret() }
        // Retry only appears after Ended or Failed, and resetting leads back to the idle start
        // view.
        retry.setOnClickListener { SupportSession.reset() }

        findViewById<Button>(R.id.quick_access).setOnClickListener { SupportQuickAccess.showOptions(this) }

        // The cast requires the session view in the layout to be a LinearLayout; otherwise
        // onCreate throws.
        panel = SessionPanel(this, session as LinearLayout)

        if (Build.VERSION.SDK_INT >= 33) {
            // Stored in backCallback so onDestroy can unregister exactly this callback.
            val cb = OnBackInvokedCallback { onBack() }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                cb
            )
            backCallback = cb
        }
    }

    /**
     * Below API 33 the platform delivers back here, so both paths share onBack.
     */
    @Deprecated("Nur bis Android 12L; ab Android 13 über OnBackInvokedCallback")
    override fun onBackPressed() = onBack()

    private fun onBack() {
        if (!SupportSession.isActive) {
            finish()
            return
        }
        // Repeated back presses while the dialog is open would otherwise stack several
        // confirmation dialogs.
        if (confirmEnd?.isShowing == true) return
        confirmEnd = AlertDialog.Builder(this)
            .setTitle(R.string.end_confirm_title)
            .setMessage(R.string.end_confirm_text)
            .setPositiveButton(R.string.end) { _, _ -> SupportSession.end(); finish() }
            .setNegativeButton(R.string.end_confirm_stay, null)
            .show()
    }

    override fun onStart() {
        super.onStart()
        SupportSession.observe(listener)
    }

    override fun onStop() {
        SupportSession.unobserve(listener)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Expiry is checked each time the page returns to the front, before the panel and quick
        // access refresh.
        SupportSession.checkExpiry()
        panel.resumed()
        SupportQuickAccess.refresh(this)
    }

    /** Fensterfokus an die Zwischenablage weiterreichen. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        SecretClipboard.onFocus(hasFocus)
    }

    override fun onDestroy() {
        confirmEnd?.dismiss()
        confirmEnd = null
        if (Build.VERSION.SDK_INT >= 33) {
            backCallback?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
        }
        // Session views are cleaned up on every destroy, but the session itself only ends when the
        // page is really finishing. After a configuration-change recreation, isFinishing is false
        // and the session keeps running.
        panel.close()
        // Beim endgültigen Schließen der Seite die Sitzung beenden.
        if (isFinishing) {
            SupportSession.end()
        }
        super.onDestroy()
    }

    /** Ergebnisse gestarteter Activities an das Sitzungspanel weiterreichen. */
    @Deprecated("Platform result bridge")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        panel.result(requestCode, resultCode, data)
    }

    /** Anfrage 607 gehört zum Schnellzugriff, alle übrigen zum Sitzungspanel. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result counts. An empty result array gives null and therefore counts as
        // not granted.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        if (requestCode == SupportQuickAccess.REQUEST_NOTIFICATIONS) {
            SupportQuickAccess.permissionResult(this, granted)
        } else {
            panel.permissionResult(requestCode, granted)
        }
    }

    override fun onPause() {
        panel.pause()
        super.onPause()
    }

    private fun render(s: SupportSession.State) {
        // Idle shows only the start view, Running shows the session view and status, Starting
        // shows only the status, and Ended or Failed show the status plus retry.
        intro.visibility = if (s is SupportSession.State.Idle) View.VISIBLE else View.GONE
        session.visibility = if (s is SupportSession.State.Running) View.VISIBLE else View.GONE
        retry.visibility = if (s is SupportSession.State.Ended || s is SupportSession.State.Failed)
            View.VISIBLE else View.GONE
        status.visibility = if (s is SupportSession.State.Idle) View.GONE else View.VISIBLE

        when (s) {
            is SupportSession.State.Idle -> clearSession()
            is SupportSession.State.Starting -> status.setText(R.string.starting)
            is SupportSession.State.Running -> {
                val info = s.info
                // Oberfläche nur bei neuem Code neu befüllen.
                if (shownCode != info.code) {
                    shownCode = info.code
                    code.text = info.codeDisplay
                    secret.text = "Verschlüsselung automatisch · Jede Verbindung wird von Ihnen bestätigt"
                    if (startGuided) {
                        // Reset first, so later codes in the same page do not reopen the
                        // assistant.
                        startGuided = false
                        code.post {
                            // Assistent erst nach dem Aufbau der Oberfläche starten.
                            panel.beginSetup()
                        }
                    }
                    qr.visibility = View.GONE
                }
                // Converts the elapsed-realtime expiry to wall-clock time. If expiresAtElapsed is
                // 600000 ms ahead of the current elapsed time, the status shows the current time
                // plus ten minutes.
                val wall = System.currentTimeMillis() + (info.expiresAtElapsed - SystemClock.elapsedRealtime())
                status.text = getString(R.string.waiting, DateFormat.getTimeInstance(DateFormat.SHORT)
                    .format(Date(wall)))
            }
            is SupportSession.State.Ended -> {
                // The session has already ended, so a confirmation dialog that is still open has
                // nothing left to confirm.
                confirmEnd?.dismiss()
                clearSession()
                status.setText(if (s.expired) R.string.expired else R.string.ended)
            }
            is SupportSession.State.Failed -> {
                clearSession()
                status.text = getString(R.string.error_prefix, s.message)
            }
        }
    }

    private fun clearSession() {
        shownCode = null
        code.text = ""
        secret.text = ""
        qr.setImageDrawable(null)
    }

    /**
     * Returns null unless checkExpiry reports true and the current state is Running. Share and
     * copy therefore do nothing without a live session.
     */
    private val running: SupportSession.Info?
        get() {
            if (!SupportSession.checkExpiry()) return null
            return (SupportSession.state as? SupportSession.State.Running)?.info
        }

    /** Sitzungscode über den Teilen-Dialog senden. */
    private fun shareLink() {
        val info = running ?: return
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Taltaro Support – Sitzungscode: ${info.codeDisplay}")
        // The chooser title comes from a string resource, and the text carries the display form of
        // the code.
        startActivity(Intent.createChooser(send, getString(R.string.share_title)))
    }

    private fun copySecret() {
        val info = running ?: return
        SecretClipboard.copy(this, getString(R.string.code_label), info.codeDisplay)
        // Hinweis nur unter Android 13.
        if (Build.VERSION.SDK_INT < 33) Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Uses the user-set device name and falls back to manufacturer and model when that setting is
     * missing or blank.
     */
    private fun hostname(): String =
        Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
            ?.takeIf { it.isNotBlank() }
            ?: "${Build.MANUFACTURER} ${Build.MODEL}"

    /** Ursprüngliches Padding um Systemleisten und Display-Ausschnitt erweitern. */
    private fun applySystemBarInsets(root: View) {
        // The layout's own padding is captured once, so each later inset dispatch adds insets to
        // the original values instead of to already-padded ones.
        val base = intArrayOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom)
        root.setOnApplyWindowInsetsListener { v, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                // From API 30, display cutouts are included as well as the system bars; the older
                // path only reads the system window insets.
                val types = WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                val values = insets.getInsets(types)
                v.setPadding(
                    base[0] + values.left,
                    base[1] + values.top,
                    base[2] + values.right,
                    base[3] + values.bottom
                )
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(
                    base[0] + insets.systemWindowInsetLeft,
                    base[1] + insets.systemWindowInsetTop,
                    base[2] + insets.systemWindowInsetRight,
                    base[3] + insets.systemWindowInsetBottom
                )
            }
            insets
        }
    }
}
