package com.taltaro.support

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.widget.Toast

/**
 * Schnelle Wege zurück zum Support: Kachel in den Schnelleinstellungen und eine Benachrichtigung.
 */
object SupportQuickAccess {

    const val REQUEST_NOTIFICATIONS = 607
    private const val CHANNEL = "quick-access"
    private const val NOTIFICATION = 1

    fun intent(context: Context): Intent =
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun pending(context: Context): PendingIntent =
        PendingIntent.getActivity(context, 0, intent(context), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun showOptions(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Schnellzugriff auf den Support")
            .setItems(arrayOf("Kachel in den Schnelleinstellungen", "Benachrichtigung anzeigen")) { _, which ->
                if (which == 0) addTile(activity) else askNotification(activity)
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    fun permissionResult(activity: Activity, granted: Boolean) {
        if (!granted) {
            Toast.makeText(activity, "Ohne Benachrichtigungen bleibt nur die Kachel.", Toast.LENGTH_LONG).show()
            return
        }
        preferences(activity).edit().putBoolean("notification", true).apply()
        show(activity)
    }

    /** Shows the remembered notification again, or forgets it once notifications are off. */
    fun refresh(activity: Activity) {
        if (!preferences(activity).getBoolean("notification", false)) return
        if (activity.getSystemService(NotificationManager::class.java).areNotificationsEnabled()) {
            show(activity)
        } else {
            preferences(activity).edit().remove("notification").apply()
        }
    }

    private fun addTile(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 33) {
            activity.getSystemService(StatusBarManager::class.java).requestAddTileService(
                ComponentName(activity, SupportTileService::class.java),
                "Support",
                Icon.createWithResource(activity, R.drawable.ic_support_shortcut),
                activity.mainExecutor,
            ) { }
        } else {
            Toast.makeText(
                activity,
                "Schnelleinstellungen öffnen, auf „Bearbeiten“ tippen und die Kachel „Support“ hinzufügen.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    private fun askNotification(activity: Activity) {
        if (!requestNotifications(activity, REQUEST_NOTIFICATIONS)) permissionResult(activity, true)
    }

    /** Asks for POST_NOTIFICATIONS under [requestCode] where Android 13+ lacks it; false when nothing is asked. */
    fun requestNotifications(activity: Activity, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT < 33 ||
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) return false
        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestCode)
        return true
    }

    private fun show(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Schnellzugriff", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_support_shortcut)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Tippen, um den Support zu öffnen")
            .setContentIntent(pending(context))
            .setOngoing(true)
            .build()
        manager.notify(NOTIFICATION, notification)
    }

    private fun preferences(context: Context) = context.getSharedPreferences("quick-access", Context.MODE_PRIVATE)
}
