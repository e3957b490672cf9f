// Stand-in for a Lipi relay box on the LAN (or on its own "Lipi-" hotspot), which can't be had here:
// its HTTP API /api/device-info, /api/cloud-status and /api/connect, on loopback (OkHttp's
// MockWebServer), one port per box. Once given Wi-Fi credentials it registers with the cloud
// stand-in as an unclaimed box and reports the pair code the cloud gave it.
package com.fennelor.homecontrol.standin

import java.net.InetAddress
import com.fennelor.homecontrol.standin.CloudStandIn.Companion.fail
import com.fennelor.homecontrol.standin.CloudStandIn.Companion.ok
import java.net.URLDecoder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class BoxStandIn(val cloud: CloudStandIn, val name: String, val relayCount: Int = 2,
                 val mac: String = (1..6).joinToString(":") { "%02X".format((0..255).random()) }) {
    /** The cloud's record once the box has joined a Wi-Fi; null before. */
    @Volatile var box: CloudStandIn.Box? = null
    @Volatile var ssid: String? = null

    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
    }
    val port get() = server.port
    val addr get() = "127.0.0.1:$port"

    fun start() = apply { server.start(InetAddress.getByName("127.0.0.1"), 0) }

    /** Joins the given Wi-Fi: registers with the cloud (once) as an unclaimed box and reports its Wi-Fi. */
    fun connect(ssid: String) {
        this.ssid = ssid
        box = (box ?: cloud.registerBox(name, relayCount, mac).also { println("box stand-in $name: pair code ${it.pairCode}") })
            .also { synchronized(cloud) { it.wifiSsid = ssid } }
    }

    private fun handle(r: RecordedRequest): MockResponse {
        val b = box
        return when (r.method + " " + r.requestUrl!!.encodedPath) {
            "GET /api/device-info" -> ok(JSONObject().put("id", mac).put("name", b?.name ?: name))
            "GET /api/cloud-status" -> synchronized(cloud) {
                ok(JSONObject().put("connected", b != null).put("pair_code", b?.pairCode ?: "").put("name", b?.name ?: name)
                    .put("device_id", if (b != null && b.ownerId > 0) b.id else 0L))
            }
            "POST /api/connect" -> {
                val form = r.body.readUtf8().split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
                val s = form["ssid"].orEmpty()
                if (s.isBlank()) fail(400, "ssid required")
                else { connect(s); ok(JSONObject().put("ok", true)) }
            }
            else -> MockResponse().setResponseCode(404)
        }
    }
}
