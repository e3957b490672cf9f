/*
 * Stores the typed national number unchanged; the invite action appends it after the dial code.
 */
package com.fennelor.homecontrol

import androidx.compose.runtime.MutableState

class MembersInviteNationalChange(
    private val invNational: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        invNational.value = it
    }
}
