package com.fennelor.homecontrol

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    @Test fun chatTrackPlaysThroughTheServicePausesAndStops() = AppHost.run {
        // What the store does on a chat music_play event.
        store.ui.music = MusicTrack("Tum Hi Ho", "Arijit Singh", "http://127.0.0.1:1/tum-hi-ho", null, null, null)
        waitUntil { store.ui.musicPlaying }
        val service = MediaSessionService.running[MusicPlaybackService::class.java.name] as MusicPlaybackService
        val player = service.onGetSession(MediaSession.ControllerInfo())!!.player
        assertTrue(shows("Tum Hi Ho") && shows("Arijit Singh") && player.isPlaying && player.mediaItemCount == 1)
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf) // swiped away while playing: keeps going
        tap("Pause")
        assertFalse(store.ui.musicPlaying || player.isPlaying)
        assertTrue(shows("Play"))
        tap("Stop")
        assertEquals(null to 0, store.ui.music to player.mediaItemCount)
        assertFalse(shows("Tum Hi Ho"))
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
