/*
 * Sets shared confirmRemove state to true; further calls leave it true.
 */
package com.fennelor.homecontrol

import androidx.compose.runtime.MutableState

/** Show the remove confirmation. */
internal class OpenRemoveConfirm(
    private val confirmRemove: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmRemove.value = true
    }
}
