/*
 * Quick Settings tile that resets itself to an inactive "Support" tile each time it becomes
 * visible. A tap opens the support activity, unlocking the device first when it is locked.
 */
package com.taltaro.support

import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Schnelleinstellungs-Kachel, die den Support-Zugang öffnet.
 */
class SupportTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        // qsTile is nullable; when no tile is bound, nothing is updated.
        qsTile?.let { tile ->
            tile.label = "Support"
            tile.state = Tile.STATE_INACTIVE
            tile.icon = Icon.createWithResource(this, R.drawable.ic_support_shortcut)
            tile.updateTile()
        }
    }

    override fun onClick() {
        super.onClick()
        fun launch() {
            // From API 34 the tile must launch through a PendingIntent; older versions take a
            // plain Intent, whose overload is deprecated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(SupportQuickAccess.pending(this))
            } else {
                @Suppress("DEPRECATION") startActivityAndCollapse(SupportQuickAccess.intent(this))
            }
        }
        // Eine Aktivität zieht nicht über den Sperrbildschirm — erst freigeben.
        if (isLocked) unlockAndRun(::launch) else launch()
    }
}
