package com.fennelor.homecontrol

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

/**
 * Headset / media-button receiver — opens MainActivity with a "voice" hint
 * so it auto-launches the mic, same as the quick-tile path.
 */
class HeyLipiMediaButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MEDIA_BUTTON) return
        val ev = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
        // Only key-down is handled, so one press and release opens voice mode once, not twice.
        if (ev.action != KeyEvent.ACTION_DOWN) return

        // Only these keys open voice mode.
        val isAssistantKey = when (ev.keyCode) {
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_VOICE_ASSIST -> true
            else -> false
        }
        if (!isAssistantKey) return

        val open = Intent(context, MainActivity::class.java).apply {
            action = MainActivity.ACTION_OPEN_VOICE
            // A receiver context has no task, so NEW_TASK is required; CLEAR_TOP reuses a running
            // MainActivity instead of stacking another.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("voice", true)
        }
        context.startActivity(open)
    }
}
