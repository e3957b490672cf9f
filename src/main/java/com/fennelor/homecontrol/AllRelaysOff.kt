package com.fennelor.homecontrol

/** Switch every relay of the device OFF. */
internal class AllRelaysOff(
    private val store: LipiStore,
    private val d: Device,
) : () -> Unit {
    override fun invoke() {
        // Makes the same store call as AllRelaysOn, with false.
        store.allRelays(d.id, false)
    }
}
