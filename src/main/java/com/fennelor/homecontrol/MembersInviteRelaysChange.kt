/*
 * Replaces the chosen relay numbers, which the invite action turns into a permission mask.
 */
package com.fennelor.homecontrol

import androidx.compose.runtime.MutableState

class MembersInviteRelaysChange(
    private val invRelays: MutableState<Set<Int>>,
) : (Set<Int>) -> Unit {
    override fun invoke(it: Set<Int>) {
        invRelays.value = it
    }
}
