package com.fennelor.homecontrol

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Joins a "Lipi-" hotspot, binds the process to that network and talks to the box
 * over HTTP on it.
 */
class WifiProvisioner(private val context: Context) {

    private val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val conn = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var boundNetwork: Network? = null
    private var activeCallback: ConnectivityManager.NetworkCallback? = null

    val okhttp = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .build()

    // ── permissions ───────────────────────────────────────────────────────────

    fun missingPermissions(): List<String> {
        val need = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            listOf(Manifest.permission.NEARBY_WIFI_DEVICES) else
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        return need.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
    }

    // ── scanning ──────────────────────────────────────────────────────────────

    /** Returns an empty list when a required permission is missing. */
    @SuppressLint("MissingPermission")
    suspend fun scanForLipi(): List<LipiAP> = withContext(Dispatchers.IO) {
        if (missingPermissions().isNotEmpty()) return@withContext emptyList()
        wifi.startScan() // request fresh results, then give the scan time to finish
        delay(1500)
        @Suppress("DEPRECATION")
        wifi.scanResults
            .filter { it.SSID?.startsWith("Lipi-") == true }
            .map { LipiAP(it.SSID, it.level) }
            .sortedByDescending { it.rssi }
    }

    // ── binding ───────────────────────────────────────────────────────────────

    suspend fun joinAndBind(ssid: String): Boolean = suspendCancellableCoroutine { cont ->
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            cont.resume(false); return@suspendCancellableCoroutine
        }
        val spec = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(spec)
            .build()

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                conn.bindProcessToNetwork(network)
                boundNetwork = network
                if (cont.isActive) cont.resume(true)
            }
            override fun onUnavailable() {
                if (cont.isActive) cont.resume(false)
            }
            override fun onLost(network: Network) {
                if (boundNetwork == network) {
                    conn.bindProcessToNetwork(null)
                    boundNetwork = null
                }
            }
        }
        // An earlier join's request (a retry, another hotspot) is released before the new one.
        unbind()
        activeCallback = cb
        conn.requestNetwork(request, cb)
        cont.invokeOnCancellation { unbind() }
    }

    fun unbind() {
        activeCallback?.let {
            try { conn.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        activeCallback = null
        conn.bindProcessToNetwork(null)
        boundNetwork = null
    }

    // ── after binding: actually reach the box ────────────────────────────────

    /**
     * Find a reachable Lipi server on the currently bound network. The DHCP gateway
     * is tried first, then common 192.168.x.1 addresses (a comma-separated host[:port] list in the
     * lipi.box.addrs system property, unset on a phone, replaces them); the first one that answers
     * /api/device-info successfully wins.
     */
    @SuppressLint("MissingPermission")
    suspend fun findBoxBase(): String? = withContext(Dispatchers.IO) {
        val dhcp = try { wifi.dhcpInfo } catch (_: Exception) { null }
        val gw = dhcp?.gateway?.takeIf { it != 0 }?.let { intToIp(it) }
        val candidates = buildList {
            gw?.let { add(it) }
            (System.getProperty("lipi.box.addrs")?.split(",") ?: listOf(2, 3, 4, 7, 10, 42, 100, 200).map { "192.168.$it.1" }).forEach { add(it) }
        }.distinct()

        for (ip in candidates) {
            val url = "http://$ip/api/device-info"
            val req = Request.Builder().url(url).build()
            try {
                okhttp.newCall(req).execute().use { r ->
                    if (r.isSuccessful) return@withContext "http://$ip"
                }
            } catch (_: Exception) { /* try next */ }
        }
        null
    }

    /** Fetches the box's cloud status as JSON, or null on failure. */
    suspend fun cloudStatus(base: String): JSONObject? = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$base/api/cloud-status").build()
        try {
            okhttp.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                JSONObject(r.body?.string().orEmpty())
            }
        } catch (_: Exception) { null }
    }

    /** Send Wi-Fi credentials to the box. */
    suspend fun postConnect(base: String, ssid: String, password: String): Boolean =
        withContext(Dispatchers.IO) {
            val form = FormBody.Builder()
                .add("ssid", ssid)
                .add("password", password)
                .build()
            val req = Request.Builder()
                .url("$base/api/connect")
                .post(form)
                .build()
            try { okhttp.newCall(req).execute().use { it.isSuccessful } }
            catch (_: Exception) { false }
        }

    // ── helpers ───────────────────────────────────────────────────────────────

    private fun intToIp(ipInt: Int): String =
        "${ipInt and 0xFF}.${(ipInt shr 8) and 0xFF}.${(ipInt shr 16) and 0xFF}.${(ipInt shr 24) and 0xFF}"
}
