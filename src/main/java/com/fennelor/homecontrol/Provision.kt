package com.fennelor.homecontrol

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Drives the setup flow as a state machine.
 *
 * Steps:
 *   - NeedsPermission — required permissions are missing.
 *   - Scanning — call provisioner.scanForLipi(); transition to Picking
 *     (if APs found) or probe for a box on the current network (if not).
 *   - Picking — user selects an AP from the list.
 *   - Joining — join the picked AP, then look for the box on the LAN.
 *   - OnAP — box reached; show WiFi-credentials form.
 *   - Submitting — POST creds to the box.
 *   - Waiting — poll cloud status until the box reports a pair code, then claim it.
 *   - Done / Failed / Manual — terminal states.
 */
suspend fun runProvisioning(
    context: Context,
    prov: ProvisionState,
    provisioner: WifiProvisioner,
    storeClaim: suspend (pairCode: String) -> Result<Unit>,
) {
    // Missing permissions end the flow at once, before stored credentials are loaded or any scan
    // runs.
    if (provisioner.missingPermissions().isNotEmpty()) {
        prov.step = ProvStep.NeedsPermission
        return
    }
    // Saved credentials prefill the form. If load returns null, the fields stay as they are.
    WifiCredsStore.load(context)?.let { (ssid, pass) ->
        prov.homeSSID = ssid
        prov.homePass = pass
    }
    prov.step = ProvStep.Scanning
    val found = provisioner.scanForLipi()
    prov.nearbyAPs = found
    // Any nearby AP sends the user to Picking. The LAN probe runs only when the scan finds none.
    if (found.isNotEmpty()) {
        prov.step = ProvStep.Picking
        return
    }
    val existing = provisioner.findBoxBase()
    if (existing != null) {
        prov.boxBase = existing
        prov.step = ProvStep.OnAP
    } else {
        prov.step = ProvStep.Manual
        prov.error = "Couldn't find a Lipi box on this network."
    }
}

suspend fun continueJoin(prov: ProvisionState, provisioner: WifiProvisioner) {
    prov.step = ProvStep.Joining
    val ok = provisioner.joinAndBind(prov.pickedSSID)
    if (!ok) { prov.step = ProvStep.Failed; prov.error = "Couldn't join ${prov.pickedSSID}"; return }
    // Waits 1.5 s after joining before probing the LAN for the box.
    delay(1500)
    val base = provisioner.findBoxBase()
    if (base == null) {
        prov.step = ProvStep.Failed
        prov.error = "Box didn't respond on LAN"
        return
    }
    prov.boxBase = base
    prov.step = ProvStep.OnAP
}

suspend fun continueSubmit(
    context: Context,
    prov: ProvisionState,
    provisioner: WifiProvisioner,
    storeClaim: suspend (pairCode: String) -> Result<Unit>,
) {
    // A blank SSID only sets an error. The step is left unchanged, so the form stays shown.
    if (prov.homeSSID.isBlank()) { prov.error = "Enter WiFi SSID"; return }
    prov.step = ProvStep.Submitting
    val posted = provisioner.postConnect(prov.boxBase, prov.homeSSID, prov.homePass)
    if (!posted) { prov.step = ProvStep.Failed; prov.error = "Couldn't reach the box"; return }
    // Credentials are saved only after the box accepted the post.
    WifiCredsStore.save(context, prov.homeSSID, prov.homePass)
    prov.step = ProvStep.Waiting

    // The 45 s limit covers the first 1.5 s wait and every poll. A timeout yields null.
    val pairCode = withTimeoutOrNull(45_000) {
        delay(1500)
        while (true) {
            val s = provisioner.cloudStatus(prov.boxBase)
            // A null status is retried. Both connected and a non-empty pair_code are required.
            if (s != null && s.optBoolean("connected") && s.optString("pair_code").isNotEmpty()) {
                return@withTimeoutOrNull s.getString("pair_code")
            }
            delay(1500)
        }
        // Only gives the block a type. The loop exits only by return or timeout.
        @Suppress("UNREACHABLE_CODE") null
    }

    if (pairCode.isNullOrEmpty()) {
        prov.step = ProvStep.Manual
        prov.error = "Box didn't reach the cloud in time. Enter the pair code manually."
        return
    }

    prov.pairCode = pairCode
    // Unbinds before storeClaim runs. pairCode is already kept in prov.
    provisioner.unbind()
    delay(500)
    val r = storeClaim(pairCode)
    prov.step = if (r.isSuccess) ProvStep.Done else ProvStep.Failed
    // Falls back to "Claim failed" when the exception has no message.
    if (r.isFailure) prov.error = r.exceptionOrNull()?.message ?: "Claim failed"
}
