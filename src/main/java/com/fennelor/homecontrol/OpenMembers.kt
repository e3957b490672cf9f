package com.fennelor.homecontrol

/** Navigate to the Members screen for this device. */
internal class OpenMembers(
    private val store: LipiStore,
    private val d: Device,
) : () -> Unit {
    override fun invoke() {
        // The device is set first, then the screen switches to Members.
        store.ui.membersFor = d.id
        store.ui.screen = Screen.Members
    }
}
