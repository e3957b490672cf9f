package com.fennelor.homecontrol

// Opens the add screen from the Account tab.
class AccountTabAddClick(private val ui: LipiUi) : () -> Unit {
    /**
     * Only the screen changes here; no add-flow state is reset on this click.
     */
    override fun invoke() { ui.screen = Screen.Add }
}
