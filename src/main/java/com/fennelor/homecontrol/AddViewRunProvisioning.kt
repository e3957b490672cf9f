/*
 * Suspending action that AddViewWifiPermission launches after a grant; it runs provisioning with
 * AddViewStoreClaim, so codes are claimed through the store.
 */
package com.fennelor.homecontrol

class AddViewRunProvisioning(
    private val activity: MainActivity,
    private val prov: ProvisionState,
    private val provisioner: WifiProvisioner,
    private val store: LipiStore,
) : suspend () -> Unit {
    override suspend fun invoke() {
        runProvisioning(activity, prov, provisioner, AddViewStoreClaim(store))
    }
}
