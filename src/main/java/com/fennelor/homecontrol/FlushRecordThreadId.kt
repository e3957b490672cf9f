/*
 * Stores the given thread id as the current thread in the shared UI state.
 */
package com.fennelor.homecontrol

internal class FlushRecordThreadId(
    private val store: LipiStore,
    private val tid: Long
) {
    fun update() { store.ui.currentThreadId = tid }
}
