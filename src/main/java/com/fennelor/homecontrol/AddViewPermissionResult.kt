package com.fennelor.homecontrol

// Kicks off provisioning once the Wi-Fi permissions are granted, or flags the
// denial.
class AddViewPermissionResult(
    private val prov: ProvisionState,
    private val scope: (suspend () -> Unit) -> Unit,
    private val activity: MainActivity,
    private val provisioner: WifiProvisioner,
    private val store: LipiStore,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // On denial, the step becomes NeedsPermission and nothing is launched.
        if (!granted) {
            prov.step = ProvStep.NeedsPermission
            return
        }
        // Provisioning suspends, so it goes to the supplied scope instead of running in this
        // callback.
        scope(AddViewProvisionRun(activity, prov, provisioner, store))
    }
}
