/*
 * Finds boxes that advertise the _lipi._tcp DNS-SD service on the local network, resolves each one
 * to a host and port, and fetches its cloud status over HTTP before listing it. start() registers
 * a discovery listener with NsdManager. Each found service launches a coroutine on an IO scope
 * that runs resolve, then probe, then merges the result into the observable found list under a
 * mutex. stop() unregisters the listener and cancels in-flight work, so start() can be called
 * again.
 */
package com.fennelor.homecontrol

import android.annotation.SuppressLint
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

class BoxScanner(private val context: Context) {
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val okhttp = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    /**
     * Compose state holding at most one entry per id, sorted by displayName. It is replaced with a
     * new list rather than mutated in place, so observers see every change.
     */
    var found by mutableStateOf<List<DiscoveredBox>>(emptyList())
        private set
    var scanning by mutableStateOf(false)
        private set

    /**
     * Set only after discoverServices returns without throwing, and cleared by stop(). While it is
     * set, start() returns early.
     */
    private var listener: NsdManager.DiscoveryListener? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes the read-modify-write of found. IO coroutines run in parallel, and two unguarded
     * updates could both copy the same list, so one box would be lost.
     */
    private val mutex = Mutex()
    // Below API 34 the platform resolves one service at a time, so those resolves take turns.
    private val resolveTurns = Mutex()

    fun start() {
        if (listener != null) return
        scanning = true

        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w("BoxScanner", "discovery start failed: $errorCode")
                scanning = false
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) { scanning = false }

            override fun onServiceFound(info: NsdServiceInfo) {
                // Uses contains instead of equality, so a reported type with a trailing dot still
                // matches the type passed to discoverServices.
                if (info.serviceType?.contains("_lipi._tcp") != true) return
                scope.launch {
                    // On API 34 and above, resolves run concurrently. Below that, resolveTurns
                    // admits one at a time. A null from resolve or probe drops the service without
                    // any entry.
                    val resolved = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) resolve(info)
                        else resolveTurns.withLock { resolve(info) }) ?: return@launch
                    val parsed = probe(resolved) ?: return@launch
                    mutex.withLock {
                        // Replaces any earlier entry with the same id, so a service found again is
                        // updated rather than duplicated. For example, [A, C] plus a new B gives
                        // [A, B, C] after sorting.
                        val current = found.toMutableList()
                        current.removeAll { it.id == parsed.id }
                        current.add(parsed)
                        current.sortBy { it.displayName }
                        found = current
                    }
                }
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                scope.launch {
                    mutex.withLock {
                        // Matches on serviceName because probe uses the service name as the box
                        // id.
                        found = found.filterNot { it.id == info.serviceName }
                    }
                }
            }
        }

        try {
            nsd.discoverServices("_lipi._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            listener = discoveryListener
        } catch (e: Exception) {
            Log.w("BoxScanner", "discoverServices failed", e)
            scanning = false
        }
    }

    fun stop() {
        listener?.let {
            try {
                // Failures are ignored so that stop() always clears listener and scanning.
                nsd.stopServiceDiscovery(it)
            } catch (e: Exception) {
            }
        }
        listener = null
        scanning = false
        // Cancels any resolve or probe still in flight; the scope stays usable for the next start().
        scope.coroutineContext.cancelChildren()
    }

    @SuppressLint("NewApi")
    private suspend fun resolve(info: NsdServiceInfo): NsdServiceInfo? =
        suspendCancellableCoroutine { cont ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The done flag lets only the first outcome act, and the callback is unregistered
                // then. A later onServiceUpdated therefore cannot resume the continuation a second
                // time.
                val cb = object : NsdManager.ServiceInfoCallback {
                    private var done = false
                    override fun onServiceUpdated(updated: NsdServiceInfo) {
                        if (done) return; done = true
                        try {
                            nsd.unregisterServiceInfoCallback(this)
                        } catch (e: Exception) {
                        }
                        // The isActive check keeps a continuation already cancelled by stop() from
                        // being resumed.
                        if (cont.isActive) cont.resume(updated)
                    }
                    override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                        if (done) return; done = true
                        if (cont.isActive) cont.resume(null)
                    }
                    override fun onServiceLost() {
                        if (done) return; done = true
                        try { nsd.unregisterServiceInfoCallback(this) } catch (e: Exception) {}
                        if (cont.isActive) cont.resume(null)
                    }
                    override fun onServiceInfoCallbackUnregistered() {}
                }
                // Runnable::run runs the callbacks directly on the thread NsdManager delivers them
                // on.
                nsd.registerServiceInfoCallback(info, Runnable::run, cb)
                // A resolve cancelled by stop() before any outcome releases its callback too.
                cont.invokeOnCancellation { try { nsd.unregisterServiceInfoCallback(cb) } catch (e: Exception) {} }
            } else {
                @Suppress("DEPRECATION")
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        if (cont.isActive) cont.resume(null)
                    }
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        if (cont.isActive) cont.resume(serviceInfo)
                    }
                })
            }
        }

    private suspend fun probe(info: NsdServiceInfo): DiscoveredBox? = withContext(Dispatchers.IO) {
        val host = info.host?.hostAddress ?: return@withContext null
        // A port of zero or less falls back to 80.
        val port = if (info.port > 0) info.port else 80
        val name = info.serviceName ?: return@withContext null

        val req = Request.Builder()
            .url("http://$host:$port/api/cloud-status")
            .build()
        // Yields null on a connection error, a timeout, a non-2xx reply or a body that is not a
        // JSON object. An empty body also throws, because JSONObject("") fails. The box is still
        // listed in these cases, just with a null status.
        val status: JSONObject? = try {
            okhttp.newCall(req).execute().use { r ->
                if (r.isSuccessful) JSONObject(r.body?.string().orEmpty()) else null
            }
        } catch (e: Exception) {
            null
        }

        DiscoveredBox(id = name, host = host, port = port, status = status)
    }
}
