package com.fennelor.homecontrol

// Selects the tapped access point and continues the join.
class AddViewPickAp(
    private val prov: ProvisionState,
    private val ap: LipiAP,
    private val scope: (suspend () -> Unit) -> Unit,
    private val provisioner: WifiProvisioner,
) : () -> Unit {
    /**
     * The SSID is set before the join is launched, so continueJoin sees this pick.
     */
    override fun invoke() { prov.pickedSSID = ap.ssid; scope(AddViewContinueJoin(prov, provisioner)) }
}
