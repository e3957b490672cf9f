package com.fennelor.homecontrol

import androidx.compose.runtime.MutableState

class ManualPairCodeChange(
    private val code: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores the formatted code, never the raw input, on every edit.
     */
    override fun invoke(it: String) {
        code.value = formatPairCode(it)
    }
}
