/*
 * Sets the shared UI music to the given track, which FlushRecordClear resets to null.
 */
package com.fennelor.homecontrol

internal class FlushRecordTrack(
    private val store: LipiStore,
    private val track: MusicTrack
) {
    fun update() { store.ui.music = track }
}
