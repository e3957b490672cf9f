package com.fennelor.homecontrol

import androidx.compose.runtime.MutableState

/** Close the editor and reset the drafts to the device's current names. */
internal class ResetDraft(
    private val d: Device,
    private val editing: MutableState<Boolean>,
    private val draftName: MutableState<String>,
    private val draftRelays: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
        editing.value = false
        draftName.value = d.name
        // Covers channels 1 to relayCount. Unnamed channels fall back to "Relay N", and a count of
        // 0 gives an empty map.
        draftRelays.value = (1..d.relayCount).associate { ch -> ch.toString() to (d.relayNames[ch.toString()] ?: "Relay $ch") }
    }
}
