package com.fennelor.homecontrol

// Claims the given pairing code and reports the outcome through a toast.
class AddViewClaimResult(
    private val store: LipiStore,
    private val pair: String?,
    private val ui: LipiUi,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // pair must be non-null here, or this throws before any claim is made. Only success
        // navigates home.
        store.claim(pair!!)
            .onSuccess { ui.toast = Toast("Box added"); ui.screen = Screen.Home }
            .onFailure { ui.toast = Toast(it.message ?: "Claim failed", true) }
    }
}
