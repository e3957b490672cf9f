package com.fennelor.homecontrol

// Starts the claim of a pairing code in the given scope.
class AddViewClaimAction(
    private val scope: (suspend () -> Unit) -> Unit,
    private val store: LipiStore,
    private val pair: String?,
    private val ui: LipiUi,
) : () -> Unit {
    override fun invoke() {
        // The claim suspends, so it is handed to the scope instead of running here.
        scope(AddViewClaimResult(store, pair, ui))
    }
}
