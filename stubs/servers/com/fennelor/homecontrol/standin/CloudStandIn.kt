// Stand-in for the Lipi cloud, which can't be had here: REST under /v1 and the client WebSocket,
// on loopback (OkHttp's MockWebServer), with its state in memory, seeded from stubs/seed.json.
// Sign-in codes are printed and kept in `lastCode` instead of being sent by SMS.
package com.fennelor.homecontrol.standin

import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Requests pass through handle under the instance lock, which takes the session token from a
 * Bearer header or a token query parameter and routes auth, join and oauth paths without a
 * session; it rejects other paths with 401 when no session exists. Signed-in requests either
 * upgrade /ws/client to a ClientSocket or try the device, member and assistant routes in turn,
 * where null means "not mine". Box changes are appended to log and pushed as JSON frames to the
 * members' open sockets through sendTo. Relay access is a per-member mask in which bit ch-1 grants
 * relay ch, and claiming a box gives its owner FULL.
 */
class CloudStandIn(seed: File = File("stubs/seed.json")) {
    class User(val id: Long, val phone: String)

    class Box(val id: Long, val mac: String, var name: String, val relayCount: Int) {
        val relayNames = mutableMapOf<String, String>()
        val states = MutableList(relayCount) { false }
        var online = false
        var lastSeen: String? = null
        var wifiSsid: String? = null
        var pairCode: String? = null
        var ownerId = 0L
        val members = linkedMapOf<Long, Long>() // user id -> relay mask; the owner's is full
    }

    class Entry(val id: Long, val boxId: Long, val whoPhone: String?, val source: String, val action: String,
                val ch: Int?, val state: Boolean?, val at: String = Instant.now().toString())

    /** One call: its method, path without the query, query, JSON body and the signed-in caller. */
    class Call(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject, val user: User?) {
        val parts = path.trim('/').split('/')
    }

    val users = mutableListOf<User>()
    val boxes = mutableListOf<Box>()
    val log = mutableListOf<Entry>()
    private val sessions = mutableMapOf<String, User>()
    val signedIn = mutableSetOf<String>() // phones that signed in before (the seed's users did); invites read it
    private val codes = mutableMapOf<String, String>()
    private val sockets = mutableMapOf<Long, MutableList<WebSocket>>()
    private var nextId = 1L
    @Volatile var lastCode: String? = null

    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
    }
    val base get() = "http://127.0.0.1:${server.port}"
    val wsUrl get() = "ws://127.0.0.1:${server.port}/ws/client"

    init {
        val s = JSONObject(seed.readText())
        s.getJSONArray("users").forEach { signedIn += userFor(it.getString("phone")).phone }
        s.getJSONArray("boxes").forEach { o ->
            val b = Box(nextId++, o.getString("mac"), o.getString("name"), o.getInt("relay_count"))
            o.optJSONObject("relay_names")?.let { n -> n.keys().forEach { b.relayNames[it] = n.getString(it) } }
            o.optJSONArray("states")?.let { st -> for (i in 0 until st.length()) b.states[i] = st.getBoolean(i) }
            b.online = o.optBoolean("online"); b.lastSeen = o.optString("last_seen").ifEmpty { null }
            b.wifiSsid = o.optString("wifi_ssid").ifEmpty { null }; b.pairCode = o.optString("pair_code").ifEmpty { null }
            o.optString("owner").ifEmpty { null }?.let { b.ownerId = userFor(it).id; b.members[b.ownerId] = FULL }
            o.optJSONObject("members")?.let { m -> m.keys().forEach { p -> b.members[userFor(p).id] = m.getLong(p) } }
            boxes += b
        }
    }

    fun start(): CloudStandIn = apply { server.start(InetAddress.getByName("127.0.0.1"), 0) }

    /** Drops the client sockets first: an open one keeps MockWebServer's shutdown waiting, then failing. */
    fun stop() { synchronized(this) { sockets.values.flatten() }.forEach { it.close(1001, null) }; server.shutdown() }

    @Synchronized fun userForToken(token: String?): User? = sessions[token]

    @Synchronized fun userFor(phone: String): User =
        users.firstOrNull { it.phone == phone } ?: User(nextId++, phone).also { users += it }

    /** A box that has joined Wi-Fi registers as unclaimed and gets a pair code. */
    @Synchronized fun registerBox(name: String, relayCount: Int, mac: String): Box =
        boxes.firstOrNull { it.mac == mac && it.ownerId == 0L }
            ?: Box(nextId++, mac, name, relayCount).also { it.online = true; it.pairCode = newPairCode(); boxes += it }

    private fun newPairCode() = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")

    private fun handle(r: RecordedRequest): MockResponse = synchronized(this) {
        val url = r.requestUrl!!
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ") ?: url.queryParameter("token")
        val body = r.body.readUtf8().let { if (it.startsWith("{")) JSONObject(it) else JSONObject() }
        val c = Call(r.method!!, url.encodedPath, url.queryParameterNames.associateWith { url.queryParameter(it)!! }, body, sessions[token])
        if (c.path.startsWith("/v1/auth/")) return auth(c)
        if (c.path.startsWith("/join/")) return joinPage(c)
        if (c.path.startsWith("/oauth/")) return consentPage(c) // the browser brings no session
        if (c.user == null) return fail(401, "Not signed in")
        if (c.path == "/ws/client") return MockResponse().withWebSocketUpgrade(ClientSocket(c.user))
        devicesRoute(c) ?: memberRoute(c) ?: assistantRoute(c) ?: fail(404, "No route ${c.method} ${c.path}")
    }

    private fun auth(c: Call): MockResponse {
        val phone = c.body.optString("phone")
        return when (c.path) {
            "/v1/auth/start" -> {
                if (!PHONE.matches(phone)) return fail(400, "Enter a valid phone number")
                val code = (100000..999999).random().toString()
                codes[phone] = code; lastCode = code
                println("cloud stand-in: sign-in code for $phone is $code")
                ok(JSONObject().put("sent", true))
            }
            "/v1/auth/verify" -> {
                if (codes[phone] == null || codes[phone] != c.body.optString("code")) return fail(401, "Wrong code")
                codes.remove(phone)
                val token = UUID.randomUUID().toString()
                val u = userFor(phone).also { sessions[token] = it }
                signedIn += phone
                ok(JSONObject().put("session_token", token).put("user_id", u.id))
            }
            else -> fail(404, "No route")
        }
    }

    private fun devicesRoute(c: Call): MockResponse? {
        val u = c.user!!
        if (c.path == "/v1/devices") return ok(JSONObject().put("devices", JSONArray(boxesOf(u).map { json(it, u) })))
        if (c.path == "/v1/device/claim") {
            val b = boxes.firstOrNull { it.pairCode != null && it.pairCode == c.body.optString("pair_code") }
                ?: return fail(404, "Unknown pair code")
            if (b.ownerId != 0L) return fail(409, "This box is already claimed")
            b.ownerId = u.id; b.members[u.id] = FULL; b.pairCode = null
            record(b, u, "app", "member_added")
            return ok(JSONObject().put("device", json(b, u)))
        }
        if (c.parts.size < 3 || c.parts[1] != "device") return null
        val b = boxes.firstOrNull { it.id == c.parts[2].toLongOrNull() && u.id in it.members }
            ?: return fail(404, "No such box")
        val owner = b.ownerId == u.id
        return when {
            c.method == "PUT" && c.parts.getOrNull(3) == "name" -> {
                val name = c.body.optString("name").trim()
                if (!owner) return fail(403, "Only the owner can rename the box")
                if (name.isEmpty()) return fail(400, "Name can't be empty")
                b.name = name; record(b, u, "app", "rename_device")
                sendTo(b.members.keys, JSONObject().put("type", "device_renamed").put("device_id", b.id).put("name", name))
                ok(JSONObject().put("ok", true))
            }
            c.method == "DELETE" && c.parts.size == 3 -> {
                if (!owner) return fail(403, "Only the owner can remove the box")
                val others = b.members.keys - u.id
                b.ownerId = 0L; b.members.clear(); b.pairCode = newPairCode()
                sendTo(others, JSONObject().put("type", "device_removed").put("device_id", b.id))
                ok(JSONObject().put("ok", true))
            }
            c.method == "DELETE" && c.parts.getOrNull(3) == "member" -> {
                val who = c.parts.getOrNull(4)?.toLongOrNull() ?: return fail(400, "No member")
                if (who == b.ownerId) return fail(400, "The owner can't be removed")
                if (!owner && who != u.id) return fail(403, "Only the owner can remove members")
                if (b.members.remove(who) == null) return fail(404, "Not a member")
                record(b, u, "app", "member_removed")
                sendTo(listOf(who), JSONObject().put("type", "device_removed").put("device_id", b.id))
                ok(JSONObject().put("ok", true))
            }
            c.method == "GET" && c.parts.getOrNull(3) == "logs" -> {
                val limit = c.query["limit"]?.toIntOrNull() ?: 100
                val rows = log.filter { it.boxId == b.id }.reversed().take(limit).map { e ->
                    JSONObject().put("id", e.id).put("when", e.at).put("who_phone", e.whoPhone ?: JSONObject.NULL)
                        .put("source", e.source).put("action", e.action)
                        .put("ch", e.ch ?: JSONObject.NULL).put("state", e.state ?: JSONObject.NULL)
                }
                ok(JSONObject().put("logs", JSONArray(rows)))
            }
            else -> null
        }
    }

    fun boxesOf(u: User) = boxes.filter { u.id in it.members }

    fun json(b: Box, u: User): JSONObject = JSONObject().put("id", b.id).put("mac", b.mac).put("name", b.name)
        .put("relay_count", b.relayCount).put("relay_names", JSONObject(b.relayNames as Map<*, *>))
        .put("acl_mask", b.members[u.id] ?: 0L).put("role", if (b.ownerId == u.id) "owner" else "member")
        .put("online", b.online).put("states", JSONArray(b.states))
        .apply { if (!b.online) put("last_seen", b.lastSeen ?: JSONObject.NULL) }
        .put("wifi_ssid", b.wifiSsid ?: "")

    fun allowed(b: Box, u: User, ch: Int) = ch in 1..b.relayCount && ((b.members[u.id] ?: 0L) shr (ch - 1)) and 1L == 1L

    /** Switches one relay for [u] (the WebSocket's `set`, and the assistant's); null, or why not. */
    @Synchronized fun setRelay(u: User, b: Box, ch: Int, on: Boolean, source: String): String? {
        if (!b.online) return "${b.name} is offline"
        if (!allowed(b, u, ch)) return "No access to relay $ch of ${b.name}"
        b.states[ch - 1] = on
        record(b, u, source, "set", ch, on)
        sendTo(b.members.keys, JSONObject().put("type", "state").put("device_id", b.id).put("states", JSONArray(b.states)))
        return null
    }

    /** A box comes online or drops off: its users hear `presence`. */
    @Synchronized fun setOnline(b: Box, online: Boolean, ssid: String? = b.wifiSsid) {
        b.online = online; b.wifiSsid = ssid
        if (!online) b.lastSeen = Instant.now().toString()
        sendTo(b.members.keys, JSONObject().put("type", "presence").put("device_id", b.id).put("online", online)
            .put("wifi_ssid", ssid ?: "").put("offline_since", if (online) "" else b.lastSeen))
    }

    fun record(b: Box, u: User?, source: String, action: String, ch: Int? = null, state: Boolean? = null) {
        log += Entry(nextId++, b.id, u?.phone, source, action, ch, state)
    }

    @Synchronized fun sendTo(userIds: Collection<Long>, frame: JSONObject) =
        userIds.toList().forEach { id -> sockets[id]?.toList()?.forEach { it.send(frame.toString()) } }

    /** One client socket of [u]: takes `set`, `all` and `names` frames. */
    private inner class ClientSocket(val u: User) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@CloudStandIn) {
            sockets.getOrPut(u.id) { mutableListOf() } += webSocket
            webSocket.send(JSONObject().put("type", "welcome").put("devices", JSONArray(boxesOf(u).map { json(it, u) })).toString())
            Unit
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@CloudStandIn) {
            val why = runCatching { frame(JSONObject(text)) }.getOrElse { "Bad frame" }
            if (why != null) webSocket.send(JSONObject().put("type", "error").put("error", why).toString())
        }

        private fun frame(m: JSONObject): String? {
            val b = boxesOf(u).firstOrNull { it.id == m.optLong("device_id") } ?: return "No such box"
            when (m.getString("type")) {
                "set" -> return setRelay(u, b, m.getInt("ch"), m.getBoolean("state"), "app")
                "all" -> {
                    if (!b.online) return "${b.name} is offline"
                    val on = m.getBoolean("state")
                    (1..b.relayCount).filter { allowed(b, u, it) }.ifEmpty { return "No access to ${b.name}" }
                        .forEach { b.states[it - 1] = on }
                    record(b, u, "app", "all", null, on)
                    sendTo(b.members.keys, JSONObject().put("type", "state").put("device_id", b.id).put("states", JSONArray(b.states)))
                }
                "names" -> {
                    val n = m.getJSONObject("names")
                    val ok = n.keys().asSequence().filter { k -> k.toIntOrNull()?.let { allowed(b, u, it) } == true }.toList()
                    if (ok.isEmpty()) return "No access to those relays"
                    ok.forEach { b.relayNames[it] = n.getString(it).trim() }
                    record(b, u, "app", "rename_relay")
                    sendTo(b.members.keys, JSONObject().put("type", "names").put("device_id", b.id)
                        .put("names", JSONObject(ok.associateWith { b.relayNames[it] })))
                }
                else -> return "Unknown frame type"
            }
            return null
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) } // completes the close
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
        private fun drop(ws: WebSocket) = synchronized(this@CloudStandIn) { sockets[u.id]?.remove(ws); Unit }
    }

    companion object {
        const val FULL = 0xFFFFFFFFL
        val PHONE = Regex("\\+\\d{8,15}") // "+" and 8 to 15 digits
        fun ok(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())
        fun fail(code: Int, error: String) = ok(JSONObject().put("error", error)).setResponseCode(code)
    }
}

internal fun JSONArray.forEach(f: (JSONObject) -> Unit) { for (i in 0 until length()) f(getJSONObject(i)) }
