package com.fennelor.homecontrol

import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Owns a background [ExoPlayer] behind a [MediaSession], so music keeps
 * playing with the app backgrounded. The UI reaches it through a
 * [MusicService] MediaController.
 */
class MusicPlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true // handle audio focus
            )
            .setHandleAudioBecomingNoisy(true) // pause when headphones unplug
            .build()
        // One session is built per service instance and handed to every controller. It is null
        // before onCreate and after onDestroy.
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        session

    override fun onTaskRemoved(rootIntent: Intent?) {
        val s = session
        // With no session there is nothing to keep alive, so the default task-removed handling
        // applies.
        if (s == null) {
            super.onTaskRemoved(rootIntent)
            return
        }
        // Swiped from recents: keep the service alive while audio plays;
        // stop only if idle.
        if (!s.player.playWhenReady || s.player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        session?.let {
            // Release the player before the session that wraps it. Clearing the field makes a
            // repeated onDestroy a no-op.
            it.player.release()
            it.release()
            session = null
        }
        super.onDestroy()
    }
}
