package com.fennelor.homecontrol

import android.Manifest
import androidx.compose.runtime.mutableStateOf
import com.fennelor.homecontrol.standin.BoxStandIn
import com.fennelor.homecontrol.standin.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddBoxTest {
    private var launched = 0
    private val scope: (suspend () -> Unit) -> Unit = { b -> launched++; CoroutineScope(Dispatchers.IO).launch { b() } }

    private fun test(block: AppHost.() -> Unit) { StandIns.start(); AppHost.run(block) }
    private fun box(name: String) = BoxStandIn(StandIns.cloud, name).start()
    private fun AppHost.listed(name: String) = store.ui.devices.any { it.name == name }

    @Test
    fun wifiSetupJoinsPostsClaimsAndKeepsTheCredentials() = test {
        store.signIn()
        val hall = box("Hall")
        System.setProperty("lipi.box.addrs", hall.addr)
        scanFinds("Lipi-4F2A", -40); scanFinds("Cafe", -30)
        val prov = ProvisionState(); val provisioner = WifiProvisioner(activity)
        AddViewRequestWifi(activity, scope, prov, provisioner, store)()
        answerPermission(true)
        waitUntil { prov.step == ProvStep.Picking }
        assertEquals(listOf(LipiAP("Lipi-4F2A", -40)), prov.nearbyAPs)
        AddViewPickAp(prov, prov.nearbyAPs[0], scope, provisioner)(); answerJoin(false)
        waitUntil { prov.step == ProvStep.Failed }
        assertEquals("Couldn't join Lipi-4F2A", prov.error)
        AddViewPickAp(prov, prov.nearbyAPs[0], scope, provisioner)(); answerJoin(true)
        waitUntil { prov.step == ProvStep.OnAP }
        prov.homeSSID = "Home"; prov.homePass = "secret"
        scope { continueSubmit(activity, prov, provisioner, AddViewStoreClaim(store)) }
        waitUntil(20_000) { prov.step == ProvStep.Done }
        assertTrue(hall.ssid == "Home" && listed("Hall"))
        val next = ProvisionState()
        runBlocking { runProvisioning(activity, next, provisioner, AddViewStoreClaim(store)) }
        assertEquals("Home" to "secret", next.homeSSID to next.homePass)
    }

    @Test
    fun deniedPermissionLaunchesNothing() = test {
        val prov = ProvisionState(); val provisioner = WifiProvisioner(activity)
        AddViewRequestWifi(activity, scope, prov, provisioner, store)(); answerPermission(false)
        assertEquals(ProvStep.Idle, prov.step)
        activity.requestWifiPermissions(AddViewPermissionResult(prov, scope, activity, provisioner, store)); answerPermission(false)
        assertEquals(ProvStep.NeedsPermission to 0, prov.step to launched)
    }

    @Test
    fun withoutHotspotTheBoxIsLookedForOnTheLan() = test {
        shadowOf(activity.application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        val kitchen = box("Kitchen")
        System.setProperty("lipi.box.addrs", "127.0.0.1:1,${kitchen.addr}")
        val prov = ProvisionState(); val provisioner = WifiProvisioner(activity)
        runBlocking { runProvisioning(activity, prov, provisioner, AddViewStoreClaim(store)) }
        assertEquals(ProvStep.OnAP to "http://${kitchen.addr}", prov.step to prov.boxBase)
        runBlocking { continueSubmit(activity, prov, provisioner, AddViewStoreClaim(store)) }
        assertEquals(ProvStep.OnAP to "Enter WiFi SSID", prov.step to prov.error)
        System.setProperty("lipi.box.addrs", "127.0.0.1:1")
        val none = ProvisionState()
        runBlocking { runProvisioning(activity, none, provisioner, AddViewStoreClaim(store)) }
        assertEquals(ProvStep.Manual to "Couldn't find a Lipi box on this network.", none.step to none.error)
    }

    @Test
    fun announcedBoxIsFoundAndClaimed() = test {
        store.signIn()
        val kitchen = box("Kitchen").apply { connect("Home") }
        val scanner = BoxScanner(activity).apply { start() }
        announce(kitchen)
        waitUntil { scanner.found.isNotEmpty() }
        val found = scanner.found.single()
        assertEquals("Kitchen" to false, found.displayName to found.claimed)
        AddViewClaimAction(scope, store, found.pairCode, store.ui)()
        waitUntil { store.ui.toast == Toast("Box added") }
        assertTrue(listed("Kitchen") && store.ui.screen == Screen.Home)
        ScannerDisposeEffect(scanner).dispose()
        scanner.start(); announce(kitchen) // back on the scan screen
        waitUntil { scanner.found.single().claimed }
    }

    @Test
    fun manualCodeRefusedThenAccepted() = test {
        store.signIn(); waitUntil { store.ui.devices.isNotEmpty() } // welcomed before the claim, so its list comes first
        val attic = box("Attic").apply { connect("Home") }
        val code = mutableStateOf("")
        ManualPairCodeChange(code)("zz-99")
        ManualPairClaimAction(scope, store, code)()
        waitUntil { store.ui.toast != null }
        assertEquals(Toast("Unknown pair code", true), store.ui.toast)
        ManualPairCodeChange(code)(attic.box!!.pairCode!!.lowercase())
        ManualPairClaimAction(scope, store, code)()
        waitUntil { store.ui.toast == Toast("Box added") }
        assertTrue(listed("Attic"))
    }
}
