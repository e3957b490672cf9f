/*
 * Clears the current music from the shared UI state by setting it to null.
 */
package com.fennelor.homecontrol

internal class FlushRecordClear(private val store: LipiStore) {
    fun update() { store.ui.music = null }
}
