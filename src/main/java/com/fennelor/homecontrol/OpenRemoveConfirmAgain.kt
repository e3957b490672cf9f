/*
 * Behaves exactly like OpenRemoveConfirm: sets confirmRemove to true, and repeated calls leave it
 * true.
 */
package com.fennelor.homecontrol

import androidx.compose.runtime.MutableState

/** Show the remove confirmation. */
internal class OpenRemoveConfirmAgain(
    private val confirmRemove: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmRemove.value = true
    }
}
