package com.fennelor.homecontrol

/** Switch every relay of the device ON. */
internal class AllRelaysOn(
    private val store: LipiStore,
    private val d: Device,
) : () -> Unit {
    override fun invoke() {
        // Passes true; AllRelaysOff makes the same call with false.
        store.allRelays(d.id, true)
    }
}
