/*
 * Checks connecting third-party skills against StandIns.cloud, using ChatTest's signIn, await and
 * closeAll helpers, with sockets closed after each test. The consent page the cloud serves holds a
 * url= link back to the app; browse turns it into a VIEW intent for a new MainActivity, whose
 * store handles the callback. Also covered are a used-up link, disconnecting, the music skill
 * connecting with no page, and a Swiggy code exchange that refuses an empty code.
 */
package com.fennelor.homecontrol

import android.content.Intent
import android.net.Uri
import com.fennelor.homecontrol.ChatTest.Companion.await
import com.fennelor.homecontrol.ChatTest.Companion.closeAll
import com.fennelor.homecontrol.ChatTest.Companion.signIn
import com.fennelor.homecontrol.standin.StandIns
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkillsTest {
    @Before
    fun standIns() = StandIns.start()

    @After
    fun closeSockets() = closeAll()

    /**
     * Ids of skills marked connected, in the order ui.skills lists them.
     */
    private fun LipiStore.connected() = ui.skills.filter { it.connected }.map { it.id }

    /** The browser at the consent page: where it sends the app back to. */
    private fun browse(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(Regex("url=([^\"]+)").find(URL(url).readText())!!.groupValues[1]))

    /** Connect opens the provider's page, whose callback reaches MainActivity; disconnect; music is local. */
    @Test
    fun connectThroughCallbackAndDisconnect() {
        val s = signIn()
        s.await { loadSkills() }
        assertEquals(listOf("swiggy", "zomato", "music"), s.ui.skills.map { it.id })
        assertEquals(emptyList<String>(), s.connected())
        val url = s.await { startSkillConnect("swiggy") }
        assertTrue(url, url.startsWith(StandIns.cloud.base))
        val app = Robolectric.buildActivity(MainActivity::class.java, browse(url)).setup()
        // Its socket is closed at once, so the connected list below comes from the callback
        // intent, not from socket frames.
        val a = app.get().store.also { it.disconnectWS() }
        idleUntil { a.connected() == listOf("swiggy") }
        assertEquals(Toast("Swiggy connected — try ordering in chat."), a.ui.toast)
        a.await { disconnectSkill("swiggy") }
        assertEquals(Toast("Swiggy disconnected"), a.ui.toast)
        assertEquals(emptyList<String>(), a.connected())
        // The same callback a second time fails as expired.
        app.newIntent(browse(url)) // the link again: used up
        assertEquals(Toast("swiggy connect failed (expired)", isError = true), a.ui.toast)
        // Music needs no browser: an empty URL comes back and it is connected at once.
        assertEquals("", a.await { startSkillConnect("music") })
        assertEquals(listOf("music"), a.connected())
    }

    @Test
    fun exchangeSwiggyNeedsACode() {
        val s = signIn()
        // An empty code only raises an error toast; the next call shows a real code connects.
        s.await { exchangeSwiggy("", "verifier", "lipi://skill-callback") }
        assertEquals(Toast("Missing code", isError = true), s.ui.toast)
        s.await { exchangeSwiggy("c0de", "verifier", "lipi://skill-callback") }
        assertEquals(Toast("Swiggy connected — try ordering in chat."), s.ui.toast)
        assertEquals(listOf("swiggy"), s.connected())
    }
}
