package com.fennelor.homecontrol

import androidx.compose.runtime.MutableState

/** Start editing: seed the drafts from the device's current names, then open the editor. */
internal class BeginEditing(
    private val d: Device,
    private val draftName: MutableState<String>,
    private val draftRelays: MutableState<Map<String, String>>,
    private val editing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        draftName.value = d.name
        // The drafts are filled before editing turns true, so the editor opens showing the current
        // names.
        draftRelays.value = (1..d.relayCount).associate { ch -> ch.toString() to (d.relayNames[ch.toString()] ?: "Relay $ch") }
        editing.value = true
    }
}
