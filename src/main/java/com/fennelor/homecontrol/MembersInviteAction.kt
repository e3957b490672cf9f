/*
 * Sends an invite for one device: it builds the phone number, turns the chosen relays into a bit
 * mask, calls the store and reports the outcome, keeping the returned share link only when the
 * message was not delivered.
 */
package com.fennelor.homecontrol

import androidx.compose.runtime.MutableState

class MembersInviteAction(
    private val scope: ((suspend () -> Unit) -> Unit),
    private val device: Device?,
    private val ui: LipiUi,
    private val store: LipiStore,
    private val deviceId: Long,
    private val invCountry: MutableState<Country>,
    private val invNational: MutableState<String>,
    private val invRelays: MutableState<Set<Int>>,
    private val inviteShareLink: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
            scope {
                // Parts are joined with no separator, e.g. dial 44 and national 7700 give +447700.
                val phone = "+" + invCountry.value.dial + invNational.value
                val total = device?.relayCount ?: 0; val sel = invRelays.value
                // All relays selected grants the full mask; otherwise one bit per 1-based relay number.
                val mask = if (total > 0 && sel.size == total) 0xFFFFFFFFL
                           else sel.fold(0L) { acc, n -> acc or (1L shl (n - 1)) }
                // Example: relays {1, 3} of 4 give 1 or 4 = 5; an empty selection gives 0 and
                // stops here before the store is called.
                if (mask == 0L) { ui.toast = Toast("Pick at least one relay", true); return@scope }
                store.invite(deviceId, phone, mask).onSuccess {
                    if (!it.delivered && it.shareLink != null) {
                        ui.toast = Toast("Added — WhatsApp couldn't reach them yet", true)
                        inviteShareLink.value = it.shareLink
                    } else {
                        ui.toast = Toast("Invited — WhatsApp sent")
                        inviteShareLink.value = null
                    }
                }.onFailure { ui.toast = Toast(it.message ?: "error", true) }
            }
    }
}
