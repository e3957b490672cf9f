/*
 * Click action that asks the activity for Wi-Fi permissions; AddViewWifiPermission then starts
 * provisioning in the given scope only on a grant, and a denial changes nothing.
 */
package com.fennelor.homecontrol

// Requests the Wi-Fi permissions before provisioning starts.
class AddViewRequestWifi(
    private val activity: MainActivity,
    private val scope: (suspend () -> Unit) -> Unit,
    private val prov: ProvisionState,
    private val provisioner: WifiProvisioner,
    private val store: LipiStore,
) : () -> Unit {
    override fun invoke() {
        activity.requestWifiPermissions(AddViewWifiPermission(scope, activity, prov, provisioner, store))
    }
}
