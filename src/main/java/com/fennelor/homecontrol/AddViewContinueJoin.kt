/*
 * Suspending action that resumes the Wi-Fi join by passing the shared provisioning state to
 * continueJoin.
 */
package com.fennelor.homecontrol

class AddViewContinueJoin(
    private val prov: ProvisionState,
    private val provisioner: WifiProvisioner,
) : suspend () -> Unit {
    override suspend fun invoke() {
        continueJoin(prov, provisioner)
    }
}
