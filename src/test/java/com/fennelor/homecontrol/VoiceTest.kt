/*
 * Tests MainActivity's VoiceClient against VoiceStandIn, whose say sets what the microphone hears
 * in the next turn. RECORD_AUDIO is granted before each test, so turns never stop at a permission
 * prompt. A turn goes LISTENING, THINKING once stopped, SPEAKING while the reply plays, then IDLE.
 * The tests check that order and that Close or cancel winds a reply down. They also check that a
 * missing session errors and that only an assistant headset key opens voice mode.
 */
package com.fennelor.homecontrol

import android.Manifest
import com.fennelor.homecontrol.VoiceClient.State
import com.fennelor.homecontrol.standin.StandIns
import com.fennelor.homecontrol.standin.VoiceStandIn
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    /**
     * Reuses Start's step handlers, such as tile and headset, without running Start's test.
     */
    private val events = Start().events

    @Before fun up() {
        StandIns.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @Test fun tileOpensVoiceModeForATurnThenCloseCancelsAReply() = AppHost.run {
        store.signIn()
        step("tile", events)
        val v = activity.voice
        VoiceStandIn.say("turn on the fan")
        tap("Speak")
        waitUntil { v.heard == "turn on the fan" } // the mic's audio reached the server
        assertEquals(State.LISTENING, v.state)
        ui.onNodeWithText("Stop").performClick()
        // Stop moves to THINKING at once, with no wait.
        assertEquals(State.THINKING, v.state)
        waitUntil { v.state == State.SPEAKING }
        waitUntil { v.state == State.IDLE }
        // One relay action was carried out, and the cloud's second relay is now on.
        assertEquals(listOf("turn on the fan", "Turned on Fan.", 1), listOf(v.heard, v.spoken, v.fired))
        assertTrue(StandIns.cloud.boxes[0].states[1])

        VoiceStandIn.say("fan off")
        tap("Speak"); waitUntil { v.heard == "fan off" }
        tap("Stop"); waitUntil { v.state == State.SPEAKING }
        tap("Close")
        waitFor(1500)
        // Closing during SPEAKING leaves the client IDLE with no error text, and voice mode shut.
        assertEquals(State.IDLE to null, v.state to v.errorText)
        assertFalse(store.ui.voiceOpen || shows("Talk to Lipi"))
    }

    /** Stopped before the server is ready, the mic stays shut; a turn started as a cancelled reply winds down keeps listening. */
    @Test fun stopBeforeReadyThenANewTurnAfterCancel() = AppHost.run {
        store.signIn()
        val v = activity.voice
        VoiceStandIn.say("fan on")
        // Stopped before the server is ready, the mic never opens, so heard stays empty, yet a
        // reply still comes.
        v.start(); v.stop()
        waitUntil { v.state == State.SPEAKING }
        Thread.sleep(4000) // the reply's speech ends while the main looper waits, so its finish is still pending
        assertEquals("", v.heard)
        v.cancel(); v.start()
        waitFor(500)
        // The new turn is still listening, not ended by the old reply's pending finish.
        assertEquals(State.LISTENING, v.state)
        v.cancel()
    }

    @Test fun noSessionIsAnError() = AppHost.run {
        activity.voice.start()
        // Without signIn, start fails at once rather than opening the mic.
        assertEquals(State.ERROR to "Not signed in.", activity.voice.state to activity.voice.errorText)
    }

    @Test fun onlyAssistantKeysOpenVoiceMode() = AppHost.run {
        step("headset media_next", events)
        assertFalse(store.ui.voiceOpen)
        step("headset headsethook", events)
        assertTrue(store.ui.voiceOpen && shows("Talk to Lipi"))
    }
}
