package com.fennelor.homecontrol

import androidx.compose.runtime.mutableStateOf
import com.fennelor.homecontrol.standin.StandIns
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembersTest {
    @Before
    fun standIns() = StandIns.start()

    /** The Members screen's handlers, joined as the screen joins them, against the cloud stand-in. */
    @Test
    fun inviteWithRelaysShareLinkAndRemove() = AppHost.run {
        val cloud = StandIns.cloud
        store.signIn()
        waitUntil { store.ui.devices.isNotEmpty() }
        val d = store.ui.devices.first { it.name == "Living Room" }
        val box = cloud.boxes.first { it.id == d.id }
        val country = mutableStateOf(Countries.byIso("IN")!!)
        val national = mutableStateOf("")
        val relays = mutableStateOf(setOf<Int>())
        val link = mutableStateOf<String?>(null)
        val main = MainScope()
        val scope: (suspend () -> Unit) -> Unit = { block -> main.launch { block() } }
        val invite = MembersInviteAction(scope, d, store.ui, store, d.id, country, national, relays, link)
        fun inviteAs(number: String, sel: Set<Int>) {
            MembersInviteNationalChange(national)(number); MembersInviteRelaysChange(relays)(sel)
            store.ui.toast = null; invite(); waitUntil { store.ui.toast != null }
        }

        // Relays {1, 3} reach the cloud as mask 5 and are listed; a phone that never signed in keeps the share link.
        inviteAs("9123456789", setOf(1, 3))
        val m = store.ui.members.single { it.phone == "+919123456789" }
        assertEquals(5L, m.aclMask); assertEquals(5L, box.members[m.userId])
        assertTrue(link.value!!.startsWith(cloud.base + "/join/"))
        // Every relay gives the full mask; WhatsApp reaches a phone that signed in before, so the link goes.
        MembersInviteCountryChange(country)(Countries.byIso("US")!!)
        inviteAs("4155550123", setOf(1, 2, 3, 4))
        assertEquals(0xFFFFFFFFL, box.members[cloud.userFor("+14155550123").id]); assertNull(link.value)
        // No relay: a toast and no request.
        val calls = cloud.server.requestCount
        inviteAs("9000000000", emptySet())
        assertEquals(Toast("Pick at least one relay", true), store.ui.toast); assertEquals(calls, cloud.server.requestCount)

        MembersRemoveMemberAction(scope, store, d.id, m)()
        waitUntil { store.ui.members.none { it.userId == m.userId } }
        assertFalse(m.userId in box.members)
    }
}
