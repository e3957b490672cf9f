/*
 * Claims a box from the typed pair code inside the supplied launcher, marking the store busy
 * during the call and showing success or the error message as a toast.
 */
package com.fennelor.homecontrol

import androidx.compose.runtime.MutableState

class ManualPairClaimAction(
    private val scope: ((suspend () -> Unit) -> Unit),
    private val store: LipiStore,
    private val code: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope {
            store.ui.busy = true
            val r = store.claim(code.value)
            store.ui.busy = false
            if (r.isSuccess) store.ui.toast = Toast("Box added")
            r.exceptionOrNull()?.let { store.ui.toast = Toast(it.message ?: "error", true) }
        }
    }
}
