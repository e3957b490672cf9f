package com.fennelor.homecontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Add a box: boxes found on this network, Wi-Fi setup of a new box, or a pair code. */
@Composable
fun AddScreen(activity: MainActivity, store: LipiStore) {
    val ui = store.ui
    val prov = remember { ProvisionState() }
    val provisioner = remember { WifiProvisioner(activity) }
    val scanner = remember { BoxScanner(activity) }
    val code = remember { mutableStateOf("") }
    val coroutineScope = rememberCoroutineScope()
    val scope: (suspend () -> Unit) -> Unit = { block -> coroutineScope.launch { block() } }
    DisposableEffect(scanner) { scanner.start(); ScannerDisposeEffect(scanner) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { ui.screen = Screen.Home }) { Text("Back") }
            Text("New box", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        Heading("Boxes on this network")
        if (scanner.found.isEmpty()) Text(if (scanner.scanning) "Looking for boxes…" else "No boxes found", color = dim)
        scanner.found.forEach { box ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(box.displayName)
                    Text(if (box.claimed) "Already added" else box.pairCode?.let { "Code $it" } ?: "Not on the cloud yet",
                        color = dim, fontSize = 13.sp)
                }
                if (!box.claimed && box.pairCode != null) {
                    Button(onClick = AddViewClaimAction(scope, store, box.pairCode, ui)) { Text("Add") }
                }
            }
        }

        Heading("Set up a new box over Wi-Fi")
        when (prov.step) {
            // The flow never clears prov.error, so a new start (here or the pair code's) does.
            ProvStep.Idle, ProvStep.Manual, ProvStep.Failed ->
                Button(onClick = { prov.error = ""; AddViewRequestWifi(activity, scope, prov, provisioner, store)() }) {
                    Text(if (prov.step == ProvStep.Failed) "Try again" else "Set up over Wi-Fi")
                }
            ProvStep.NeedsPermission -> {
                Text("Lipi needs the nearby Wi-Fi devices permission to find the box's hotspot.", color = dim)
                Button(onClick = { activity.requestWifiPermissions(AddViewPermissionResult(prov, scope, activity, provisioner, store)) }) {
                    Text("Allow Wi-Fi access")
                }
            }
            ProvStep.Scanning -> Progress("Looking for Lipi hotspots…")
            ProvStep.Joining -> Progress("Joining ${prov.pickedSSID}…")
            ProvStep.Submitting -> Progress("Sending your Wi-Fi to the box…")
            ProvStep.Waiting -> Progress("Waiting for the box to reach the cloud…")
            ProvStep.Picking -> {
                Text("Pick your box's hotspot", color = dim)
                prov.nearbyAPs.forEach { ap ->
                    OutlinedButton(onClick = AddViewPickAp(prov, ap, scope, provisioner), modifier = Modifier.fillMaxWidth()) {
                        Text("${ap.ssid}  ${ap.rssi} dBm")
                    }
                }
            }
            ProvStep.OnAP -> {
                Text("Box found. Which Wi-Fi should it join?", color = dim)
                OutlinedTextField(prov.homeSSID, { prov.homeSSID = it }, label = { Text("Wi-Fi name") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(prov.homePass, { prov.homePass = it }, label = { Text("Wi-Fi password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                Button(onClick = { scope { continueSubmit(activity, prov, provisioner, AddViewStoreClaim(store)) } },
                    modifier = Modifier.fillMaxWidth()) { Text("Connect") }
            }
            ProvStep.Done -> {
                Text("Box added")
                Button(onClick = { ui.screen = Screen.Home }) { Text("Back to Home") }
            }
        }
        if (prov.error.isNotEmpty() && prov.step in listOf(ProvStep.OnAP, ProvStep.Failed, ProvStep.Manual)) {
            Text(prov.error, color = MaterialTheme.colorScheme.error)
        }

        Heading("Enter a code")
        if (prov.step != ProvStep.Manual) {
            OutlinedButton(onClick = { prov.error = ""; AddViewManualStep(prov)() }) { Text("Enter a pair code") }
        } else {
            OutlinedTextField(code.value, ManualPairCodeChange(code), label = { Text("Pair code") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(onClick = ManualPairClaimAction(scope, store, code), enabled = code.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth()) { Text("Claim") }
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, fontWeight = FontWeight.SemiBold, color = accent, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun Progress(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        CircularProgressIndicator(Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
        Text(text, color = dim)
    }
}
