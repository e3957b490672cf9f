/*
 * Sets a shared Compose boolean to true whenever this no-argument callback runs.
 */
package com.fennelor.homecontrol

import androidx.compose.runtime.MutableState

/** Open the event log. */
internal class OpenLogs(
    private val logsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        logsOpen.value = true
    }
}
