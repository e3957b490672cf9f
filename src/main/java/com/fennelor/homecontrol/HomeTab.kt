package com.fennelor.homecontrol

/** The four top-level destinations of the phone UI. */
enum class HomeTab {
    /**
     * Ordinals follow declaration order, so reordering changes each entry's ordinal.
     */
    Devices,
    Chat,
    History,
    Account
}
