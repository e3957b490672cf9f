/*
 * Commits the editor drafts: a changed device name is renamed in a coroutine that shows a toast on
 * failure, changed relay names go in one batch, and the editor closes without waiting for the
 * rename.
 */
package com.fennelor.homecontrol

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Persist only the (trimmed, non-empty) fields that actually changed, then
 *  close the editor. */
internal class SaveDraft(
    private val d: Device,
    private val scope: CoroutineScope,
    private val store: LipiStore,
    private val draftName: MutableState<String>,
    private val draftRelays: MutableState<Map<String, String>>,
    private val editing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val newName = draftName.value.trim()
        if (newName.isNotEmpty() && newName != d.name) scope.launch { store.renameDevice(d.id, newName).onFailure { e -> store.ui.toast = Toast(e.message ?: "Rename failed", true) } }
        // With no stored name for "2", a draft of " Relay 2 " trims to the default label and is
        // skipped.
        val changed = draftRelays.value.mapValues { it.value.trim() }.filter { (k, v) -> v.isNotEmpty() && v != (d.relayNames[k] ?: "Relay $k") }
        if (changed.isNotEmpty()) store.renameRelays(d.id, changed)
        editing.value = false
    }
}
