/*
 * Stores the country picked for an invite in shared state, which the invite action reads.
 */
package com.fennelor.homecontrol

import androidx.compose.runtime.MutableState

class MembersInviteCountryChange(
    private val invCountry: MutableState<Country>,
) : (Country) -> Unit {
    override fun invoke(it: Country) {
        invCountry.value = it
    }
}
