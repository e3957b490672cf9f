package com.fennelor.homecontrol

// Switches to the manual provisioning step.
class AddViewManualStep(private val prov: ProvisionState) : () -> Unit {
    /**
     * Only the step changes; pickedSSID and the other prov fields are kept.
     */
    override fun invoke() { prov.step = ProvStep.Manual }
}
