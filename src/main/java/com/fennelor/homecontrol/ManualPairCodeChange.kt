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

/** Pair codes keep letters and digits only, upper-cased. */
fun formatPairCode(raw: String): String = raw.filter { it.isLetterOrDigit() }.uppercase()
