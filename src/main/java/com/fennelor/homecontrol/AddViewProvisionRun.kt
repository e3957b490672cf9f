/*
 * Suspending action that AddViewPermissionResult launches after a grant; it runs provisioning with
 * AddViewClaim, which forwards codes to store.claim.
 */
package com.fennelor.homecontrol

class AddViewProvisionRun(
    private val activity: MainActivity,
    private val prov: ProvisionState,
    private val provisioner: WifiProvisioner,
    private val store: LipiStore,
) : suspend () -> Unit {
    override suspend fun invoke() {
        runProvisioning(activity, prov, provisioner, AddViewClaim(store))
    }
}
