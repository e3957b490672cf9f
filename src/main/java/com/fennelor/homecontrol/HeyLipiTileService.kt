/*
 * Shows a Quick Settings tile that, when tapped, opens MainActivity in voice mode and collapses
 * the shade. onStartListening restyles the tile each time it becomes visible, and onClick builds
 * the launch Intent and picks the startActivityAndCollapse overload by API level.
 */
package com.fennelor.homecontrol

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Quick Settings tile — tap to launch into voice mode via the OPEN_VOICE
 * action.
 */
class HeyLipiTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        // qsTile can be null, in which case the safe calls skip both the styling and updateTile.
        qsTile?.apply {
            state = Tile.STATE_ACTIVE
            label = "Talk to Lipi"
            // The subtitle property exists only from API 29, so older devices show the label
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                subtitle = "Voice mode"
            }
        }?.updateTile()
    }

    override fun onClick() {
        super.onClick()
        val intent = Intent(this, MainActivity::class.java).apply {
            action = MainActivity.ACTION_OPEN_VOICE
            // A service has no task of its own, so NEW_TASK is needed to start the activity from
            // here.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("voice", true)
        }
        // API 34+ uses the PendingIntent overload; older versions take the
        // Intent directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // With request code 0 and FLAG_UPDATE_CURRENT, repeated taps reuse one PendingIntent
            // and refresh its extras.
            val pending = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            startActivityAndCollapse(pending)
        } else {
            startActivityAndCollapse(intent)
        }
    }
}
