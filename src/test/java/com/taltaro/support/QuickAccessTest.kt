/*
 * Covers the two quick ways back into the app: the dialog that offers a Quick Settings tile or a
 * notification, and a tile click while the device is locked. The notification is posted only after
 * POST_NOTIFICATIONS comes back granted. The tile test replaces the TileService's private mService
 * field with a reflection proxy, which captures the PendingIntent the tile hands to startActivity.
 */
package com.taltaro.support

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.service.quicksettings.TileService
import android.widget.Button
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class QuickAccessTest {

    /**
     * Runs on construction of each test instance, before any test builds MainActivity, so the lazy
     * server has already set the taltaro.api property.
     */
    init {
        // Before MainActivity makes the app's AgentClient.
        Harness.agent
    }

    @Test
    fun notificationOfferedAndShownOnlyWithPermission() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        activity.findViewById<Button>(R.id.quick_access).performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Item 0 is the tile and item 1 the notification; clickOnItem(1) relies on this order.
        assertEquals(listOf("Kachel in den Schnelleinstellungen", "Benachrichtigung anzeigen"), dialog.items.map(CharSequence::toString))
        dialog.clickOnItem(1)
        // Choosing the notification asks for permission with request code 607 instead of posting
        // right away.
        assertEquals(607, shadowOf(activity).lastRequestedPermission.requestCode)
        val permission = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        // A denied result posts nothing.
        activity.onRequestPermissionsResult(607, permission, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(notifications.allNotifications.isEmpty())
        // A granted result posts exactly one notification, because single() fails on zero or
        // several; its content intent must open MainActivity.
        activity.onRequestPermissionsResult(607, permission, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val opens = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
    }

    @Test
    fun lockedTileOpensAppAfterUnlocking() {
        val tile = Robolectric.setupService(SupportTileService::class.java)
        var started: PendingIntent? = null
        // IQSService is not public API, so it is loaded by name. The proxy records the
        // PendingIntent passed as the second argument of startActivity and returns null for every
        // call.
        val qs = Class.forName("android.service.quicksettings.IQSService")
        val service = Proxy.newProxyInstance(qs.classLoader, arrayOf(qs)) { _, method, args ->
            if (method.name == "startActivity") started = args[1] as PendingIntent
            null
        }
        // Puts the proxy into TileService's private mService field, so the tile's calls reach it.
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, service)
        shadowOf(tile).setLocked(true)
        tile.onClick()
        // After the click on a locked device the shadow reports unlocked, and the recorded
        // PendingIntent targets MainActivity.
        assertFalse(tile.isLocked)
        assertEquals(MainActivity::class.java.name, shadowOf(started).savedIntent.component!!.className)
    }
}
