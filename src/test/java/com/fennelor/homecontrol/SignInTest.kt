package com.fennelor.homecontrol

import com.fennelor.homecontrol.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before
    fun standIns() = StandIns.start()

    /** A wrong code keeps the code screen; the right one lands on Home with the boxes; a second
     *  start restores the session; resuming reconnects an offline socket; signing out ends it. */
    @Test
    fun signInRestoreSignOut() = AppHost.run {
        tap("United States +1"); tap("India +91")
        type("Phone number", "9876543210"); tap("Send code")
        type("Code", "000000"); tap("Verify")
        waitUntil { shows("Wrong code") }
        assertEquals(Screen.Otp, store.ui.screen)
        type("Code", StandIns.cloud.lastCode!!); tap("Verify")
        waitUntil { shows("Living Room") && shows("Connected") }
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get().store
        assertEquals(Screen.Home to "+919876543210", again.ui.screen to again.ui.phone)
        again.disconnectWS()
        store.disconnectWS(); controller.pause().resume()
        waitUntil { store.ui.conn == ConnStatus.Connected }
        tap("Account"); tap("Sign out")
        waitUntil { shows("Send code") }
        assertEquals(ConnStatus.Offline, store.ui.conn)
        assertEquals(Screen.Auth, LipiStore(activity).ui.screen)
    }
}
