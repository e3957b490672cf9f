/*
 * Checks that a fresh MainActivity opens on sign-in, with the country picker showing the name and
 * dial code Countries.defaultFor picks.
 */
package com.fennelor.homecontrol

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsSignInWithDefaultCountry() = AppHost.run {
        val country = Countries.defaultFor(activity)
        assertTrue(texts().toString(), shows("Send code") && shows("${country.name} ${country.dialWithPlus}"))
    }
}
