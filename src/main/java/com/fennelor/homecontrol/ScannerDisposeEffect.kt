package com.fennelor.homecontrol

import androidx.compose.runtime.DisposableEffectResult

// Stops the box scanner when the effect is disposed.
class ScannerDisposeEffect(private val scanner: BoxScanner) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() { scanner.stop() }
}
