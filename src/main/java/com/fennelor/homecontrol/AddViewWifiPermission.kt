package com.fennelor.homecontrol

// Kicks off provisioning once the Wi-Fi permissions are granted; a denial is ignored.
class AddViewWifiPermission(
    private val scope: (suspend () -> Unit) -> Unit,
    private val activity: MainActivity,
    private val prov: ProvisionState,
    private val provisioner: WifiProvisioner,
    private val store: LipiStore,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // On denial nothing is launched and prov.step is left as it was.
        if (granted) scope(AddViewRunProvisioning(activity, prov, provisioner, store))
    }
}
