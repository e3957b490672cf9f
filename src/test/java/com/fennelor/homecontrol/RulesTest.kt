/*
 * Checks small rules directly under Robolectric, which supplies a Context and a telephony shadow;
 * no screen is involved. The rules cover pair codes, saved Wi-Fi credentials, a discovered box's
 * status, offline diagnostics and relay access, the default country, and activity-log lines with
 * relative times.
 */
package com.fennelor.homecontrol

import android.content.Context
import java.time.Instant
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.telephony.TelephonyManager

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun pairCodeKeepsLettersAndDigitsUpperCased() {
        // Spaces, dashes and dots are dropped, and letters are upper-cased.
        assertEquals("AB12CD", formatPairCode(" ab-12 c.d "))
        assertEquals("", formatPairCode("--"))
    }

    @Test
    fun wifiCredsAreNullUntilSavedThenTheLastOne() {
        assertNull(WifiCredsStore.load(ctx))
        WifiCredsStore.save(ctx, "Home", "one")
        // The second save replaces the first; only the last pair is kept.
        WifiCredsStore.save(ctx, "HomeNet", "secret")
        assertEquals("HomeNet" to "secret", WifiCredsStore.load(ctx))
    }

    @Test
    fun discoveredBoxReadsItsStatus() {
        // Without a status, the base URL comes from host and port, the name falls back to the
        // first argument, and the box counts as unclaimed.
        val fresh = DiscoveredBox("lipi-1", "127.0.0.1", 8080)
        assertEquals("http://127.0.0.1:8080", fresh.baseUrl)
        assertEquals("lipi-1", fresh.displayName); assertNull(fresh.pairCode); assertTrue(!fresh.claimed)
        // With a status, name and pair_code are read, and a nonzero device_id marks the box
        // claimed.
        val s = DiscoveredBox("lipi-1", "h", 1, JSONObject("""{"name":"Porch","pair_code":"AB12","device_id":7}"""))
        assertEquals("Porch", s.displayName); assertEquals("AB12", s.pairCode); assertTrue(s.claimed)
        // An empty pair_code reads as null.
        assertNull(DiscoveredBox("x", "h", 1, JSONObject("""{"pair_code":"","device_id":0}""")).pairCode)
    }

    @Test
    fun offlineDiagOnlyWhenOfflineWithLastAliveWhenKnown() {
        val d = Device(1, "m", "Box", 2, emptyMap(), 3, "owner", true, listOf(false, false))
        assertNull(d.offlineDiag())
        assertTrue(d.copy(online = false).offlineDiag()!!.startsWith("The box hasn't reached the server"))
        // A hint replaces the whole message, and an unparseable offlineSince adds nothing.
        assertEquals("Unplugged", d.copy(online = false, offlineHint = "Unplugged", offlineSince = "bad").offlineDiag())
        // A parseable ISO time adds a Last alive line after a newline.
        assertTrue(d.copy(online = false, offlineSince = "2024-05-07T13:05:00Z").offlineDiag()!!.contains("\nLast alive "))
        assertTrue(d.allowed(1) && d.allowed(2) && !d.allowed(3))
    }

    @Test
    fun countriesComeFromNetworkThenSimThenLocaleElseIndia() {
        val tm = shadowOf(ctx.getSystemService(TelephonyManager::class.java))
        // With no SIM or network country, the locale decides.
        Locale.setDefault(Locale.FRANCE)
        assertEquals("FR", Countries.defaultFor(ctx).iso)
        // SIM beats locale, and the network beats SIM.
        tm.setSimCountryIso("de"); assertEquals("DE", Countries.defaultFor(ctx).iso)
        tm.setNetworkCountryIso("jp"); assertEquals("JP", Countries.defaultFor(ctx).iso)
        // An unknown network code falls straight to India, not back to the SIM or the locale.
        tm.setNetworkCountryIso("zz"); assertEquals("IN", Countries.defaultFor(ctx).iso)
        assertEquals("+44", Countries.byIso("GB")!!.dialWithPlus)
        // byIso matches only upper-case codes.
        assertNull(Countries.byIso("gb"))
    }

    @Test
    fun activityLinesAndRelativeTimes() {
        fun e(action: String, state: Boolean?) = ActivityEntry(1, "", null, "app", action, 1, state)
        assertEquals("turned on Lamp", lineFor(e("set", true), "Lamp"))
        // A null state reads as off, and a blank relay name becomes "a relay".
        assertEquals("turned off a relay", lineFor(e("set", null), " "))
        assertEquals("turned ALL relays off", lineFor(e("all", false), ""))
        assertEquals("renamed the box", lineFor(e("rename_device", null), ""))
        // An action without its own phrase is shown as it stands.
        assertEquals("reboot", lineFor(e("reboot", null), ""))
        val now = Instant.now()
        // A time 30 seconds ahead still reads 1s ago, so the output never drops below one second.
        assertEquals("1s ago", relativeTime(now.plusSeconds(30).toString()))
        // 119 seconds rounds down to 1m; likewise 7265 seconds (2h 1m 5s) reads 2h.
        assertEquals("1m ago", relativeTime(now.minusSeconds(119).toString()))
        assertEquals("2h ago", relativeTime(now.minusSeconds(7265).toString()))
        assertEquals("3d ago", relativeTime(now.minusSeconds(3 * 86400 + 5).toString()))
        // A string that does not parse as a time is returned unchanged.
        assertEquals("yesterday", relativeTime("yesterday"))
    }
}
