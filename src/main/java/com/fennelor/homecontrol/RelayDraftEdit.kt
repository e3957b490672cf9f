package com.fennelor.homecontrol

import androidx.compose.runtime.MutableState

/** Update the draft name of one relay channel, capped at 40 characters. */
internal class RelayDraftEdit(
    private val draftRelays: MutableState<Map<String, String>>,
    private val ch: Int,
) : (String) -> Unit {
    /**
     * A new map is assigned rather than the old one edited, so the state sees a change. Keys are
     * channel numbers as strings.
     */
    override fun invoke(v: String) { draftRelays.value = draftRelays.value.toMutableMap().also { it[ch.toString()] = v.take(40) } }
}
