/*
 * Exercises device control end to end under Robolectric, with two LipiStore clients signed in to
 * StandIns.cloud. One client is driven through the AppHost screen, and the other only watches what
 * the server relays back. Socket frames and state changes land on the main looper, so every check
 * after a cloud change must wait through idleUntil or waitUntil rather than read state at once.
 * signedIn returns only once that client's device list has filled, so each test starts with boxes
 * known.
 */
package com.fennelor.homecontrol

import android.os.Looper
import com.fennelor.homecontrol.standin.StandIns
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper's tasks one at a time (where socket frames and streamed changes land) until [cond] holds. */
fun idleUntil(cond: () -> Boolean) {
    // The ten-second deadline turns a condition that never comes true into a failed check instead
    // of a hung test.
    val end = System.currentTimeMillis() + 10_000
    val main = shadowOf(Looper.getMainLooper())
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        // With nothing queued, a short sleep lets background threads post work. Otherwise one task
        // runs and the condition is rechecked, so the loop stops at the first task that makes it
        // true.
        if (main.isIdle) Thread.sleep(5) else main.runOneTask()
    }
}

/** Signs this store in to the cloud stand-in (its session saved for MainActivity). */
fun LipiStore.signIn(phone: String = "+919876543210") =
    runBlocking { sendOTP(phone).getOrThrow(); verifyOTP(StandIns.cloud.lastCode!!).getOrThrow() }

/** A store signed in to the cloud stand-in, boxes welcomed. */
fun signedIn(phone: String = "+919876543210") = LipiStore(RuntimeEnvironment.getApplication()).apply {
    // verifyOTP reads the cloud's lastCode, so sendOTP must finish first; runBlocking keeps that
    // order.
    signIn(phone)
    // Devices arrive asynchronously after sign-in, so the list is still empty right after signIn
    // returns.
    idleUntil { ui.devices.isNotEmpty() }
}

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    @Before
    fun standIns() = StandIns.start()

    /** Switches reach the cloud and come back to another client as `state`; the log lists them. */
    @Test
    fun relaysAllOnOffAndLog() {
        // This client is never tapped; it only observes what the cloud relays from the screen's
        // client.
        val other = signedIn()
        AppHost.run {
            val id = StandIns.cloud.boxes[0].id
            fun states() = other.ui.devices.first { it.id == id }.states
            // Fan is the second relay, so only index 1 turns on; the leading true comes from the
            // box's starting state.
            tap("Fan"); waitUntil { states() == listOf(true, true, false, false) }
            tap("All on"); waitUntil { states().all { it } }
            tap("All off"); waitUntil { states().none { it } }
            // Checks the cloud's own record, not only the copy relayed to the other client.
            assertEquals(List(4) { false }, StandIns.cloud.boxes[0].states)
            tap("Activity"); waitUntil { shows("turned on Fan") }
            val lines = texts().filter { it.startsWith("turned") }
            // The log lists newest first, so All off, the last action, heads it.
            assertEquals(listOf("turned ALL relays off", "turned ALL relays on", "turned on Fan"), lines)
            tap("Close"); waitUntil { !shows("turned on Fan") }
        }
    }

    /** Cancel sends nothing, a blank box name is refused, changed names reach the other client. */
    @Test
    fun renameBoxAndRelays() {
        val other = signedIn()
        AppHost.run {
            val box = StandIns.cloud.boxes[0]
            // renameDevice itself refuses a whitespace-only name, with no screen involved.
            assertTrue(runBlocking { store.renameDevice(box.id, "  ") }.isFailure)
            tap("Edit"); type("Box name", "Garden"); tap("Cancel")
            // A blank box name together with a changed relay name: the checks below show the relay
            // rename still goes through while the box keeps its name.
            tap("Edit"); type("Box name", " "); type("Relay 2 name", "Ceiling fan"); tap("Save")
            waitUntil { other.ui.devices[0].relayNames["2"] == "Ceiling fan" }
            // The name survives both the cancelled Garden and the blank entry.
            assertEquals("Living Room", box.name)
            tap("Edit"); type("Box name", "Lounge"); tap("Save")
            waitUntil { other.ui.devices[0].name == "Lounge" && box.name == "Lounge" }
        }
    }

    /** A member leaves a box through the screen; the owner forgets another. */
    @Test
    fun leaveAndForget() {
        val owner = signedIn()
        // Signed in last, so its saved session is the one MainActivity restores, and the screen
        // acts as this member.
        signedIn("+14155550123")
        AppHost.run {
            // Destructuring needs at least two boxes, Living Room first and Garage second.
            val (living, garage) = StandIns.cloud.boxes
            tap("Leave"); tap("Yes, leave")
            // The empty-list text means the member's only box is gone.
            waitUntil { shows("No boxes yet") }
            assertEquals(setOf(owner.userId), living.members.keys)
            runBlocking { owner.forgetDevice(garage.id) }.getOrThrow()
            assertEquals(listOf("Living Room"), owner.ui.devices.map { it.name })
            // Forgetting a box leaves the cloud's ownerId at 0.
            assertEquals(0L, garage.ownerId)
        }
    }

    /** Every frame kind the socket brings, a malformed one among them. */
    @Test
    fun socketFrames() {
        val c = StandIns.cloud
        val s = signedIn()
        val (lr, gr) = c.boxes
        fun dev(id: Long) = s.ui.devices.first { it.id == id }
        // Pushes a raw frame to this user's socket only.
        fun send(f: String) = c.sendTo(listOf(s.userId), JSONObject(f))
        assertEquals(listOf("Living Room", "Garage"), s.ui.devices.map { it.name })
        c.setOnline(gr, true, "Shed"); idleUntil { dev(gr.id).online && dev(gr.id).wifiSsid == "Shed" }
        c.setOnline(gr, false); idleUntil { !dev(gr.id).online }
        // Going offline clears the SSID. Because a last-alive time is known, the diagnostic
        // includes it.
        assertTrue(dev(gr.id).wifiSsid == null && dev(gr.id).offlineDiag()!!.contains("Last alive"))
        // Relay 9 is outside what Living Room allows, so the store answers with an error toast
        // naming the relay and the box.
        s.setRelay(lr.id, 9, true); idleUntil { s.ui.toast == Toast("No access to relay 9 of Living Room", true) }
        // A frame whose text is not JSON; the frames after it must still be handled.
        c.sendTo(listOf(s.userId), object : JSONObject() { override fun toString() = "not json" })
        // The later checks still find Living Room, so a blank name is ignored.
        send("""{"type":"device_renamed","device_id":${lr.id},"name":" "}""")
        // device_added for a box already listed sets its relay names and raises the added toast.
        send("""{"type":"device_added","device":{"id":${lr.id},"name":"Living Room","relay_names":{"1":"Lamp"}}}""")
        // An unknown id changes nothing.
        send("""{"type":"device_removed","device_id":99}""")
        // names merges: relay 2 is added next to Lamp rather than replacing it.
        send("""{"type":"names","device_id":${lr.id},"names":{"2":"Fan 2"}}""")
        // A state frame for the offline Garage. The wait below shows it also marks the box online,
        // and its two states replace the four.
        send("""{"type":"state","device_id":${gr.id},"states":[true,true]}""")
        idleUntil { dev(gr.id).online }
        // The re-added Living Room now follows Garage.
        assertEquals(listOf("Garage", "Living Room"), s.ui.devices.map { it.name })
        assertEquals(mapOf("1" to "Lamp", "2" to "Fan 2"), dev(lr.id).relayNames)
        assertEquals(listOf(true, true), dev(gr.id).states)
        // The last toast is still the one from device_added, since the frames after it raise none.
        assertEquals(Toast("You've been added to Living Room"), s.ui.toast)
        send("""{"type":"device_removed","device_id":${gr.id}}""")
        // Losing access drops the box and shows an error toast.
        idleUntil { s.ui.devices.size == 1 && s.ui.toast == Toast("Access removed", true) }
    }
}
