/*
 * Plays a song requested in chat through MusicPlaybackService. The running service is taken from
 * MediaSessionService.running, and its session's player is checked against the screen's Pause and
 * Stop controls and store.ui. onTaskRemoved is called twice: the service stops itself only once
 * nothing is loaded, not while a song plays.
 */
package com.fennelor.homecontrol

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.fennelor.homecontrol.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    @Test fun chatSongPlaysThroughTheServicePausesAndStops() = StandIns.start().let { AppHost.run {
        store.signIn()
        // Setting homeTab directly opens Chat without a tap.
        store.ui.homeTab = HomeTab.Chat
        type("Message", "play tum hi ho"); tap("Send")
        waitUntil { store.ui.musicPlaying }
        val service = MediaSessionService.running[MusicPlaybackService::class.java.name] as MusicPlaybackService
        val player = service.onGetSession(MediaSession.ControllerInfo())!!.player
        assertTrue(shows("Pause") && player.isPlaying && player.mediaItemCount == 1)
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf) // swiped away while playing: keeps going
        tap("Pause")
        assertFalse(store.ui.musicPlaying || player.isPlaying)
        tap("Stop")
        // Stop clears both the store's music and the player's queue, and the controls disappear.
        assertEquals(null to 0, store.ui.music to player.mediaItemCount)
        assertFalse("Play" in texts() || "Pause" in texts())
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    } }
}
