package com.fennelor.homecontrol

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import com.fennelor.homecontrol.standin.BoxStandIn
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

// The host's events of the Add flow (steps `grant wifi`, `deny wifi`, `scan`, `join`, `announce`) and
// the microphone's answer (`mic allow|deny`): what the platform would answer, through Robolectric's shadows.

/** `grant wifi` / `deny wifi` / `mic allow|deny`: the user's answer to MainActivity's last permission request. */
fun AppHost.answerPermission(grant: Boolean) {
    waitUntil { shadowOf(activity).lastRequestedPermission != null }
    val req = shadowOf(activity).lastRequestedPermission
    val perms = req.requestedPermissions
    shadowOf(activity.application).run { if (grant) grantPermissions(*perms) else denyPermissions(*perms) }
    val results = IntArray(perms.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    // As the system answers: the result goes through Activity's dispatch, which ends the pending request.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
}

/** `scan <ssid> <rssi>`: one more access point in the Wi-Fi scan results. */
fun AppHost.scanFinds(ssid: String, rssi: Int) {
    val wifi = activity.getSystemService(WifiManager::class.java)!!
    shadowOf(wifi).setScanResults(wifi.scanResults + ScanResult().apply { SSID = ssid; level = rssi })
}

private val answeredJoins = mutableSetOf<ConnectivityManager.NetworkCallback>()

/** `join ok` / `join fail`: the system's answer to a pending Wi-Fi network request. */
fun AppHost.answerJoin(ok: Boolean) {
    val cm = activity.getSystemService(ConnectivityManager::class.java)!!
    waitUntil { (shadowOf(cm).networkCallbacks - answeredJoins).isNotEmpty() }
    (shadowOf(cm).networkCallbacks - answeredJoins).forEach {
        answeredJoins += it
        if (ok) it.onAvailable(ShadowNetwork.newInstance(7)) else { it.onUnavailable(); cm.unregisterNetworkCallback(it) }
    }
}

/** `announce <box>`: a `_lipi._tcp` service found over DNS-SD and resolved to that box stand-in. */
fun AppHost.announce(box: BoxStandIn) {
    val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
    val info = NsdServiceInfo().apply { serviceName = box.name; serviceType = "_lipi._tcp." }
    waitUntil { !nsd.getDiscoveryListeners(info.serviceType).isNullOrEmpty() }
    nsd.getDiscoveryListeners(info.serviceType)!!.forEach { it.onServiceFound(info) }
    waitUntil { !nsd.getServiceInfoCallbacks(info).isNullOrEmpty() }
    nsd.getServiceInfoCallbacks(info)!!.forEach {
        it.onServiceUpdated(NsdServiceInfo().apply {
            serviceName = box.name; serviceType = info.serviceType; host = InetAddress.getByName("127.0.0.1"); port = box.port
        })
    }
}
