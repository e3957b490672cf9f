/*
 * Removes one member from a device through the store inside the supplied launcher; the call's
 * result is not used.
 */
package com.fennelor.homecontrol

class MembersRemoveMemberAction(
    private val scope: ((suspend () -> Unit) -> Unit),
    private val store: LipiStore,
    private val deviceId: Long,
    private val m: Member,
) : () -> Unit {
    override fun invoke() {
            scope { store.removeMember(deviceId, m.userId) }
    }
}
