/*
 * Holds the signed-in session and runs all of the app's network traffic: JSON REST calls, a
 * WebSocket that carries live device state, and a chat endpoint whose reply streams back as
 * server-sent events. Session fields are loaded from and saved to SharedPreferences, and most
 * results are assigned into fields of ui. Sign-in comes first, because verifyOTP stores the token
 * that requests and the socket URL carry, and signOut closes the socket before clearing it. Socket
 * callbacks and chat streaming run off the main thread and switch to Dispatchers.Main before
 * touching ui. A generation counter and an epoch counter drop results that arrive late.
 */
package com.fennelor.homecontrol

import android.content.Context
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Building an instance reads the saved session. When both a token and a phone were saved, it lands
 * on Home and opens the socket at once, so callers get a live connection without calling
 * connectWS.
 */
class LipiStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The private "lipi" file holds the keys session, user_id, phone and thread_id. wipe clears
     * all of them together.
     */
    private val prefs = context.getSharedPreferences("lipi", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed child coroutine, such as a retry or a background fetch, from
     * cancelling the others. Listeners switch to Main explicitly whenever they touch ui.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Content type for every JSON body sent here, including the chat stream request.
     */
    private val json = "application/json".toMediaType()

    /**
     * One client serves REST, the chat stream and the socket. The 25 s ping keeps the socket alive
     * while it is idle. The 30 s read timeout applies per read, so a chat stream that goes silent
     * for longer than that fails.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * Set to null before close() is called on it, so anything reading the field never sees a
     * socket that is closing.
     */
    private var ws: WebSocket? = null
    /**
     * scheduleReconnect reads this both before and after its delay. A disconnectWS that lands
     * between a failure and the retry therefore stops the retry.
     */
    @Volatile private var wsWanted = false   // user wants the WS up
    /**
     * At most one retry is pending at a time. Both connectWS and disconnectWS cancel it and set it
     * to null.
     */
    private var reconnectJob: Job? = null
    /**
     * Example: a socket opens at generation 3, then disconnectWS raises the counter to 4. That
     * socket's late onClosed sees 3 != 4 and returns without doing anything.
     */
    @Volatile private var connGen = 0     // bumped per socket; stale callbacks compare & bail

    /**
     * An empty token means signed out. connectWS, scheduleReconnect, reconnectIfStale and the
     * chat, thread and skill calls all test it before doing any work.
     */
    var sessionToken: String = prefs.getString("session", "") ?: ""
    var userId: Long = prefs.getLong("user_id", 0)
    var phone: String = prefs.getString("phone", "") ?: ""

    /**
     * State is only ever changed by assigning a new value to one of its fields. Lists are rebuilt
     * with map or filter, never changed in place.
     */
    val ui = LipiUi()

    init {
        // Restore session without re-OTP.
        if (sessionToken.isNotEmpty() && phone.isNotEmpty()) {
            ui.phone = phone
            ui.screen = Screen.Home
            // Restore the last open chat thread (if any) so you land back in it.
            ui.currentThreadId = prefs.getLong("thread_id", 0L)
            // Runs inside the constructor, so the socket starts connecting before any caller can
            // act.
            connectWS()
        }
    }

    /**
     * Writes only the three session fields; thread_id is written by the chat code. apply() updates
     * memory at once and writes to disk in the background.
     */
    private fun persist() {
        prefs.edit()
            .putString("session", sessionToken)
            .putLong("user_id", userId)
            .putString("phone", phone)
            .apply()
    }

    /**
     * clear() also drops thread_id. The in-memory fields are reset to the same signed-out values
     * that init tests for.
     */
    private fun wipe() {
        prefs.edit().clear().apply()
        sessionToken = ""; userId = 0; phone = ""
    }

    // ---- HTTP helpers (off the main thread) -------------------------------

    suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because exec blocks. The bearer header is added only when a token
        // is held, so the auth start and verify calls made before sign-in go out without one.
        val req = Request.Builder().url(API_BASE + path).apply {
            if (sessionToken.isNotEmpty()) header("Authorization", "Bearer $sessionToken")
        }.post(body.toString().toRequestBody(json)).build()
        exec(req)
    }

    /**
     * Same as post but with no body. The path may carry a query string, as fetchActivity's limit
     * does.
     */
    suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(API_BASE + path).apply {
            if (sessionToken.isNotEmpty()) header("Authorization", "Bearer $sessionToken")
        }.get().build()
        exec(req)
    }

    /**
     * Used to remove members, devices and chat threads. It throws on a failed status like the
     * other helpers.
     */
    suspend fun delete(path: String): JSONObject = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(API_BASE + path).apply {
            if (sessionToken.isNotEmpty()) header("Authorization", "Bearer $sessionToken")
        }.delete().build()
        exec(req)
    }

    /**
     * PUT with a JSON body. Only renameDevice uses it.
     */
    suspend fun put(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(API_BASE + path).apply {
            if (sessionToken.isNotEmpty()) header("Authorization", "Bearer $sessionToken")
        }.put(body.toString().toRequestBody(json)).build()
        exec(req)
    }

    /**
     * Blocks until the whole response has been read, so callers must already be off the main
     * thread. A body that is empty or not a JSON object becomes an empty object. A failed status
     * throws with the server's "error" text, or "HTTP 500" style text when that field is absent.
     */
    private fun exec(req: Request): JSONObject {
        // use closes the response even when the throw below leaves the block.
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val body = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            if (!resp.isSuccessful) {
                throw RuntimeException(body.optString("error", "HTTP ${resp.code}"))
            }
            return body
        }
    }

    // ---- Auth -------------------------------------------------------------

    suspend fun sendOTP(p: String): Result<Unit> = runCatching {
        // The phone is kept only in memory here. verifyOTP reads it and persists it, so sendOTP
        // must succeed first.
        phone = p
        ui.phone = p
        post("/v1/auth/start", JSONObject().put("phone", p))
    }

    suspend fun verifyOTP(code: String): Result<Unit> = runCatching {
        // Sends the phone that sendOTP stored, not a parameter.
        val r = post("/v1/auth/verify", JSONObject().put("phone", phone).put("code", code))
        // getString and getLong throw when a field is missing, so runCatching returns a failure
        // before anything is persisted or the screen changes.
        sessionToken = r.getString("session_token")
        userId = r.getLong("user_id")
        // Saved before connecting, so a restart after this point restores the session in init.
        persist()
        ui.screen = Screen.Home
        // Opens the socket with the token that was just received.
        connectWS()
    }

    /**
     * Order matters. disconnectWS clears wsWanted and raises connGen before wipe empties the
     * token, so a pending retry or a late callback finds nothing to do. The chatEpoch bump stops a
     * reply that is still streaming from writing into the cleared transcript.
     */
    fun signOut() {
        disconnectWS()
        wipe()
        ui.devices = emptyList()
        ui.chatMessages = emptyList(); chatEpoch++
        ui.chatThreads = emptyList()
        ui.currentThreadId = 0L
        ui.screen = Screen.Auth
    }

    // ---- Devices ----------------------------------------------------------

    suspend fun fetchDevices(): Result<Unit> = runCatching {
        val r = get("/v1/devices")
        // getJSONArray throws when "devices" is missing. The result is then a failure and
        // ui.devices is left unchanged.
        ui.devices = parseDevices(r.getJSONArray("devices"))
    }

    suspend fun claim(code: String): Result<Unit> = runCatching {
        // The pair code is upper-cased before sending, so the server always receives upper-case
        // letters.
        post("/v1/device/claim", JSONObject().put("pair_code", code.uppercase()))
        // The refresh's Result is ignored, so claim still reports success when only the refresh
        // failed.
        fetchDevices()
        ui.screen = Screen.Home
    }

    suspend fun loadMembers(deviceId: Long): Result<Unit> = runCatching {
        val r = get("/v1/device/$deviceId/members")
        // parseMembers throws on a member without phone or role, which turns the whole load into a
        // failure.
        ui.members = parseMembers(r.getJSONArray("members"))
    }

    /** Result of an invite: whether WhatsApp delivery succeeded, and a share
     *  link when the server returned one. */
    data class InviteOutcome(val delivered: Boolean, val shareLink: String?)
    suspend fun invite(deviceId: Long, p: String, aclMask: Long): Result<InviteOutcome> = runCatching {
        /**
         * delivered defaults to true when the server leaves out the flag. A blank share link
         * becomes null.
         */
        val r = post("/v1/device/$deviceId/invite", JSONObject().put("phone", p).put("acl_mask", aclMask))
        /**
         * The member reload's own Result is dropped and does not affect the invite's outcome.
         */
        loadMembers(deviceId)
        InviteOutcome(
            delivered = r.optBoolean("whatsapp_delivered", true),
            shareLink = r.optString("share_link").takeIf { it.isNotBlank() },
        )
    }

    /**
     * The userId parameter shadows the field of the same name. Here it is the member being
     * removed, not the signed-in user.
     */
    suspend fun removeMember(deviceId: Long, userId: Long): Result<Unit> = runCatching {
        delete("/v1/device/$deviceId/member/$userId")
        loadMembers(deviceId)
    }

    /** Owner removes a box from their account. */
    suspend fun forgetDevice(deviceId: Long): Result<Unit> = runCatching {
        delete("/v1/device/$deviceId")
        // Reached only when the DELETE succeeded, because delete throws first on a failed status.
        ui.devices = ui.devices.filterNot { it.id == deviceId }
    }

    /** Member removes themselves from a box they were invited to. */
    suspend fun leaveDevice(deviceId: Long): Result<Unit> = runCatching {
        // Uses the signed-in user's own id from the field, on the same path removeMember uses.
        delete("/v1/device/$deviceId/member/$userId")
        ui.devices = ui.devices.filterNot { it.id == deviceId }
    }

    /** Activity log entries for one device. `who_phone`, `ch` and `state`
     *  may be null — treat them as optional. */
    suspend fun fetchActivity(deviceId: Long, limit: Int = 100): Result<List<ActivityEntry>> =
        runCatching {
            // limit is appended as given, with a default of 100.
            val r = get("/v1/device/$deviceId/logs?limit=$limit")
            // A response without "logs" counts as success with an empty list.
            val arr = r.optJSONArray("logs") ?: return@runCatching emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // isNull is true both for an explicit null and for a missing key, so either one
                // yields null. A missing "source" becomes "app" and a missing "when" becomes "".
                ActivityEntry(
                    id = o.getLong("id"), whenIso = o.optString("when"),
                    whoPhone = if (o.isNull("who_phone")) null else o.optString("who_phone"),
                    source = o.optString("source", "app"), action = o.optString("action", ""),
                    ch = if (o.isNull("ch")) null else o.optInt("ch"),
                    state = if (o.isNull("state")) null else o.optBoolean("state"),
                )
            }
        }

    // ---- WebSocket ----------------------------------------------------------

    /** Opens a fresh socket. Each socket gets a generation number; callbacks
     *  from a superseded socket see a newer `connGen` and bail. */
    fun connectWS() {
        // The counter is raised first, so callbacks from the socket closed two lines below already
        // see a newer generation.
        val myGen = ++connGen
        // Cancels a pending retry so it cannot open a second socket next to this one.
        reconnectJob?.cancel(); reconnectJob = null
        ws?.let { ws = null; it.close(1000, null) }
        // With no token there is nothing to connect with. Clearing wsWanted keeps
        // scheduleReconnect from trying again.
        if (sessionToken.isEmpty()) {
            wsWanted = false
            ui.conn = ConnStatus.Offline
            return
        }
        wsWanted = true
        ui.conn = ConnStatus.Connecting
        // The token travels as a query parameter, not a header.
        val url = "${Cloud.WS_URL}?token=$sessionToken"
        val req = Request.Builder().url(url).build()
        // OkHttp calls this listener on its own thread. Each handler checks the generation first
        // and posts any ui change to Main.
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A mismatch means connectWS or disconnectWS has run since this socket was
                // created.
                if (myGen != connGen) return
                scope.launch(Dispatchers.Main) { ui.conn = ConnStatus.Connected }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (myGen != connGen) return
                // Frames are applied on Main, one coroutine per frame.
                scope.launch(Dispatchers.Main) { handleWS(text) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (myGen != connGen) return
                scope.launch(Dispatchers.Main) { ui.conn = ConnStatus.Offline }
                // Called on OkHttp's thread, not on Main. The wsWanted flag is volatile for this
                // reason.
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Same stale check as onClosed, followed by the same offline state and retry.
                if (myGen != connGen) return
                scope.launch(Dispatchers.Main) { ui.conn = ConnStatus.Offline }
                scheduleReconnect()
            }
        })
    }

    /** Retries after a fixed 1500 ms delay. Guarded by `wsWanted` so a
     *  sign-out actually sticks. */
    private fun scheduleReconnect() {
        // Nothing is retried after a sign-out or disconnect, or when there is no token.
        if (!wsWanted || sessionToken.isEmpty()) return
        // A retry is already waiting. A second close or failure in the same window does not stack
        // another.
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            delay(1500)
            // Rechecked after the delay, because a sign-out or a successful connection may have
            // happened during it.
            if (wsWanted && sessionToken.isNotEmpty() && ui.conn != ConnStatus.Connected) {
                // connectWS sets reconnectJob back to null. If the new socket also fails, another
                // retry is scheduled, so retries repeat every 1500 ms for as long as the socket
                // stays down.
                withContext(Dispatchers.Main) { connectWS() }
            }
        }
    }

    fun disconnectWS() {
        // Cleared first, so a retry that is already past its delay skips connectWS.
        wsWanted = false
        connGen++  // invalidate any in-flight callbacks from the socket we're about to close
        reconnectJob?.cancel(); reconnectJob = null
        ws?.let { ws = null; it.close(1000, null) }
        // Set directly instead of through a posted coroutine, unlike the listener callbacks.
        ui.conn = ConnStatus.Offline
    }

    /**
     * Does nothing when no socket is open, and the Boolean that send returns is not checked.
     */
    fun wsSend(msg: JSONObject) { ws?.send(msg.toString()) }

    /**
     * Updates the local state first, then sends. ch is 1-based. Example: with four states, ch 5
     * changes nothing locally but the frame is still sent.
     */
    fun setRelay(deviceId: Long, ch: Int, on: Boolean) {
        ui.devices = ui.devices.map {
            if (it.id != deviceId) it else it.copy(
                states = it.states.toMutableList().also { s -> if (ch in 1..s.size) s[ch - 1] = on }
            )
        }
        wsSend(JSONObject().put("type", "set").put("device_id", deviceId).put("ch", ch).put("state", on))
    }

    fun allRelays(deviceId: Long, on: Boolean) {
        ui.devices = ui.devices.map {
            // The new list always has relayCount entries, whatever length the old one had.
            if (it.id != deviceId) it else it.copy(states = List(it.relayCount) { on })
        }
        wsSend(JSONObject().put("type", "all").put("device_id", deviceId).put("state", on))
    }

    fun renameRelays(deviceId: Long, names: Map<String, String>) {
        ui.devices = ui.devices.map {
            // putAll overwrites names stored under the same keys and keeps the others.
            if (it.id != deviceId) it else it.copy(relayNames = it.relayNames.toMutableMap().apply { putAll(names) })
        }
        // The names are copied key by key into a JSON object for the frame.
        val o = JSONObject()
        names.forEach { (k, v) -> o.put(k, v) }
        wsSend(JSONObject().put("type", "names").put("device_id", deviceId).put("names", o))
    }

    /** Edit a box's name. Optimistic locally, then persists via PUT. */
    suspend fun renameDevice(deviceId: Long, name: String): Result<Unit> = runCatching {
        // Example: "  Hall " is sent as "Hall". A name of only spaces throws before any state
        // changes.
        val trimmed = name.trim()
        if (trimmed.isEmpty()) throw RuntimeException("Name can't be empty")
        // The list is updated before the request is sent.
        ui.devices = ui.devices.map { if (it.id == deviceId) it.copy(name = trimmed) else it }
        put("/v1/device/$deviceId/name", JSONObject().put("name", trimmed))
    }

    /** Call on resume: refresh the device list and reconnect the socket if
     *  it is offline. */
    fun reconnectIfStale() {
        // Does nothing while signed out.
        if (sessionToken.isEmpty()) return
        // The refresh runs in the background, and its Result is dropped.
        scope.launch { fetchDevices() }
        // Only Offline reconnects. A socket that is still Connecting is not restarted.
        if (ui.conn == ConnStatus.Offline) connectWS()
    }

    private fun applyChatActions(actions: JSONArray) {
        for (i in 0 until actions.length()) {
            val a = actions.optJSONObject(i) ?: continue
            val relay = a.optInt("relay", 0)
            val state = a.optString("state").lowercase()
            if (relay < 1 || (state != "on" && state != "off")) continue
            // device_id may arrive as a number or a string; fall back to matching by name.
            val rawId = a.opt("device_id")
            val did = when (rawId) {
                is Number -> rawId.toLong()
                is String -> rawId.toLongOrNull()
                else -> null
            }
            var dev: Device? = null
            if (did != null && did != 0L) dev = ui.devices.firstOrNull { it.id == did }
            if (dev == null) {
                val n = a.optString("device_name").ifEmpty { rawId as? String ?: "" }.lowercase()
                if (n.isNotEmpty()) dev = ui.devices.firstOrNull { it.name.lowercase() == n }
            }
            if (dev == null && ui.devices.size == 1) dev = ui.devices[0]
            dev?.takeIf { relay <= it.relayCount }?.let { d ->
                val states = d.states.toMutableList()
                while (states.size < d.relayCount) states.add(false)
                states[relay - 1] = state == "on"
                ui.devices = ui.devices.map { if (it.id == d.id) it.copy(states = states) else it }
            }
        }
    }

    /**
     * When relay_count is missing it is 4. When states is missing, relayCount false entries are
     * used. A states array that is present keeps its own length, which may differ from relayCount.
     * getBoolean throws on a non-boolean entry, which fails the whole parse.
     */
    private fun parseDevices(arr: JSONArray): List<Device> = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        val rn = o.optJSONObject("relay_names") ?: JSONObject()
        val names = rn.keys().asSequence().associateWith { rn.getString(it) }
        val rc = o.optInt("relay_count", 4)
        val st = o.optJSONArray("states")
        val states = if (st != null) (0 until st.length()).map { st.getBoolean(it) }
                     else List(rc) { false }
        Device(
            id = o.getLong("id"), mac = o.optString("mac"),
            name = o.optString("name", "Lipi"), relayCount = rc, relayNames = names,
            aclMask = o.optLong("acl_mask", 0xFFFFFFFFL), role = o.optString("role", "member"),
            online = o.optBoolean("online", false), states = states,
            // Falls back to last_seen when no offline_since is given.
            offlineSince = o.optString("offline_since").takeIf { it.isNotBlank() } ?: o.optString("last_seen").takeIf { it.isNotBlank() },
            offlineHint = o.optString("offline_hint").takeIf { it.isNotBlank() },
            wifiSsid = o.optString("wifi_ssid").takeIf { it.isNotBlank() },
        )
    }

    /** Applies one inbound WebSocket frame to the UI state. */
    private fun handleWS(text: String) {
        // A frame that is not valid JSON is dropped without any message.
        val m = try { JSONObject(text) } catch (e: Exception) {
            return
        }
        // Frame types not listed below are ignored.
        when (m.optString("type")) {
            "welcome" -> ui.devices = parseDevices(m.optJSONArray("devices") ?: JSONArray())
            "state" -> {
                // optLong gives 0 when device_id is missing. A frame without states stops here.
                val did = m.optLong("device_id"); val arr = m.optJSONArray("states") ?: return
                val states = (0 until arr.length()).map { arr.getBoolean(it) }
                // A state frame also marks the device online.
                ui.devices = ui.devices.map { if (it.id == did) it.copy(states = states, online = true) else it }
            }
            "names" -> {
                val did = m.optLong("device_id"); val n = m.optJSONObject("names") ?: return
                ui.devices = ui.devices.map {
                    if (it.id != did) return@map it
                    it.copy(relayNames = it.relayNames.toMutableMap().apply {
                        // Merged key by key, so relay names the frame does not include are kept.
                        n.keys().forEach { k -> put(k, n.getString(k)) }
                    })
                }
            }
            "presence" -> {
                // When the flag is missing, the device is treated as offline.
                val did = m.optLong("device_id"); val online = m.optBoolean("online", false)
                ui.devices = ui.devices.map { d ->
                    if (d.id != did) return@map d
                    // Going online clears the offline time and hint. Going offline clears the
                    // SSID.
                    d.copy(
                        online = online,
                        offlineSince = if (online) null else m.optString("offline_since").takeIf { it.isNotBlank() },
                        offlineHint = if (online) null else m.optString("offline_hint").takeIf { it.isNotBlank() },
                        // While online, a blank SSID keeps the last known one.
                        wifiSsid = if (online) {
                            m.optString("wifi_ssid").takeIf { it.isNotBlank() } ?: d.wifiSsid
                        } else null,
                    )
                }
            }
            "device_added" -> {
                // parseDevices is array-based, so wrap the device in a
                // one-element array.
                val obj = m.optJSONObject("device") ?: return
                // An empty list means the one object could not be parsed, so nothing is added.
                val added = parseDevices(JSONArray().put(obj))
                if (added.isNotEmpty()) {
                    val nd = added[0]
                    // Any entry with the same id is dropped first, so a repeated event replaces
                    // the device, which then moves to the end of the list.
                    ui.devices = ui.devices.filter { it.id != nd.id } + nd
                    ui.toast = Toast("You've been added to ${nd.name}")
                }
            }
            "device_removed" -> {
                val did = m.optLong("device_id")
                // The toast appears only when the device was actually present, so removing an
                // unknown id stays silent.
                if (ui.devices.any { it.id == did }) {
                    ui.devices = ui.devices.filter { it.id != did }
                    ui.toast = Toast("Access removed", isError = true)
                }
            }
            "device_renamed" -> {
                val did = m.optLong("device_id")
                val nm = m.optString("name")
                // A blank name is ignored and the current name stays.
                if (nm.isNotBlank()) ui.devices = ui.devices.map { if (it.id == did) it.copy(name = nm) else it }
            }
            "error" -> ui.toast = Toast(m.optString("error", "error"), isError = true)
        }
    }

    private fun parseMembers(arr: JSONArray): List<Member> = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // user_id, phone and role are required and throw when missing. acl_mask defaults to 0.
        Member(o.getLong("user_id"), o.getString("phone"), o.getString("role"), o.optLong("acl_mask", 0))
    }

    // =========================================================================
    // Chat (LLM). Replies stream over SSE, parsed from the OkHttp response.
    // =========================================================================

    // Number of earlier turns sent as chat history.
    private val historyWindow = 17

    // Bumped whenever the transcript is replaced (new chat, another thread opened, sign-out), so a
    // reply still streaming for the old one writes nothing more into it.
    private var chatEpoch = 0

    /**
     * Every pattern is anchored at both ends, so only a message that is just the question matches.
     * Example: "What's on?" and "status" match; "what's on the TV" does not.
     */
    private val chatStatusRx: List<Regex> = listOf(
        "^\\s*what'?s?\\s+on(\\s+right\\s+now)?\\??\\s*$",
        "^\\s*what\\s+is\\s+on\\??\\s*$",
        "^\\s*(current\\s+)?status\\??\\s*$",
        "^\\s*status\\s+bata(o|do|oge)?\\??\\s*$",
        "^\\s*anything\\s+on\\??\\s*$",
        "^\\s*what'?s?\\s+(the\\s+)?state\\??\\s*$",
        "^\\s*kya\\s+(kya\\s+)?(on|chal(\\s+raha)?)(\\s+hai)?\\??\\s*$",
        "^\\s*kaun[\\s-]?sa\\s+on(\\s+hai)?\\??\\s*$",
        "^\\s*kitne?\\s+on(\\s+hai)?\\??\\s*$",
        "^\\s*(bata|batao|batado|bataye|batayein)\\??\\s*$",
        "^\\s*sab\\s+(kya|kaisa)(\\s+hai)?\\??\\s*$",
    ).map { Regex(it, RegexOption.IGNORE_CASE) }

    private fun isChatStatusQuery(s: String): Boolean {
        // A blank message is never a status query.
        val t = s.trim(); if (t.isEmpty()) return false
        return chatStatusRx.any { it.containsMatchIn(t) }
    }

    /**
     * Counts the last known states of all devices, whether they are online or not. Example:
     * [true,false] and [true,true,false] give "3 relays on across 2 boxes."; a single box with one
     * relay on gives "1 relay on across 1 box."
     */
    private fun chatStatusCaption(): String {
        val totalOn = ui.devices.sumOf { it.states.count { s -> s } }
        if (totalOn == 0) return "Everything is off."
        val boxes = if (ui.devices.size == 1) "box" else "boxes"
        return "$totalOn ${if (totalOn == 1) "relay" else "relays"} on across ${ui.devices.size} $boxes."
    }

    suspend fun sendChat(raw: String, context: String = "") {
        // Blank input is dropped before anything is shown.
        val msg = raw.trim(); if (msg.isEmpty()) return
        if (sessionToken.isEmpty()) { ui.toast = Toast("Sign in to chat", isError = true); return }
        // The user's bubble is added before any network call, so it appears even when the call
        // fails.
        ui.chatMessages = ui.chatMessages + ChatMessage(ChatRole.User, msg)

        // Instant, local state read — no round-trip, no model call.
        if (isChatStatusQuery(msg) && ui.devices.isNotEmpty()) {
            // Answered locally only when devices are known. With an empty list the question goes
            // to the server.
            ui.chatMessages = ui.chatMessages + ChatMessage(ChatRole.Assistant, chatStatusCaption())
            return
        }

        ui.chatBusy = true
        ui.chatTyping = true   // assistant "writing…" indicator, until first token
        try {
            val history = JSONArray().apply {
                // dropLast(1) leaves out the message just appended, since it is sent separately as
                // "message". Example: with 30 earlier messages, it sends messages 14 to 30. Error
                // bubbles are sent with the assistant role.
                ui.chatMessages.dropLast(1).takeLast(historyWindow).forEach {
                    put(JSONObject().put("role", if (it.role == ChatRole.User) "user" else "assistant").put("content", it.content))
                }
            }
            // Returns once the whole stream has been read and the bubble finished.
            streamChat(msg, history, context)
            // Bound the in-memory transcript.
            if (ui.chatMessages.size > 40) ui.chatMessages = ui.chatMessages.takeLast(40)
        } catch (e: Exception) {
            // The exception text, usually the server's error or "HTTP nnn", is shown as an error
            // bubble.
            ui.chatMessages = ui.chatMessages + ChatMessage(
                ChatRole.Assistant, e.message ?: "Assistant unavailable", error = true)
        } finally {
            // Both flags are cleared whatever happens, including when a status query returned
            // early before they were set.
            ui.chatBusy = false; ui.chatTyping = false
        }
    }

    /** Maps a tool name to short, human-readable status text. Unknown tools
     *  get their name with underscores turned into capitalized words; an
     *  empty name shows "Working on it…". */
    private fun statusForTool(name: String): String {
        if (name.isEmpty()) return "Working on it…"
        val prefixed = mapOf(
            "lipi_set_relay" to "Toggling relay…",
            "lipi_devices_list" to "Looking at your boxes…",
            "swiggy_im_get_addresses" to "Looking up your addresses…",
            "swiggy_im_search_products" to "Browsing Instamart…",
            "swiggy_im_your_go_to_items" to "Pulling your favourites…",
            "swiggy_im_get_cart" to "Checking your cart…",
            "swiggy_im_update_cart" to "Updating your cart…",
            "swiggy_im_clear_cart" to "Clearing your cart…",
            "swiggy_im_checkout" to "Placing your order…",
            "swiggy_im_get_orders" to "Looking at past orders…",
            "swiggy_im_get_order_details" to "Pulling order details…",
            "swiggy_im_track_order" to "Tracking your order…",
        )
        // Exact names are looked up first, then the two prefix families.
        prefixed[name]?.let { return it }
        if (name.startsWith("swiggy_food_")) return "Searching Swiggy Food…"
        if (name.startsWith("swiggy_dineout_")) return "Searching Dineout…"
        // Example: "weather_lookup" becomes "Weather Lookup…".
        return "${name.replace('_', ' ').split(' ').joinToString(" ") { w -> w.replaceFirstChar { c -> c.titlecase() } }}…"
    }

    // Streams one chat turn over SSE: `data:` lines are buffered until a blank
    // line, then the record is parsed as one JSON event.
    private suspend fun streamChat(message: String, history: JSONArray, context: String = "") {
        // The epoch is captured at the start. Anything that replaces the transcript raises
        // chatEpoch, and toTranscript then drops the rest of this reply's text, tool, error and
        // done events.
        val epoch = chatEpoch
        // Applies one change of this reply on Main, unless its transcript was replaced meanwhile.
        fun toTranscript(change: () -> Unit) = runBlocking(Dispatchers.Main) { if (epoch == chatEpoch) change() }
        // Reading the stream blocks, so it runs on IO. Every ui change goes back to Main through
        // runBlocking.
        withContext(Dispatchers.IO) {
            // Gives "Title — Artist", or just the title when there is no artist, or "" when
            // nothing is playing.
            val np = ui.music?.let { t -> if (t.artist.isNullOrBlank()) t.title else "${t.title} — ${t.artist}" }.orEmpty()
            val body = JSONObject().put("message", message).put("history", history).put("currently_playing", np)
            // A thread id is sent only when a thread is open. The "done" event may report one
            // back.
            if (ui.currentThreadId > 0) body.put("thread_id", ui.currentThreadId)
            // Optional context rides along — omitted when empty.
            if (context.isNotEmpty()) body.put("context", context)
            // Unlike the REST helpers, the token header is always added here.
            val req = Request.Builder().url("$API_BASE/v1/chat/stream")
                .header("Authorization", "Bearer $sessionToken")
                .header("Accept", "text/event-stream")
                .post(body.toString().toRequestBody(json)).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    val t = resp.body?.string().orEmpty()
                    // The server's "error" text is used when the body is a JSON object, otherwise
                    // "HTTP nnn".
                    val em = try { JSONObject(t).optString("error", "HTTP ${resp.code}") } catch (e: Exception) { "HTTP ${resp.code}" }
                    throw RuntimeException(em)
                }
                // Holds the index of this reply's bubble in ui.chatMessages. It stays null until
                // the first text delta creates the bubble.
                val bubbleIndex = AtomicReference<Int?>()
                // Holds the whole reply so far. appendText rewrites the bubble from it, and it
                // decides whether to refresh devices at the end.
                val full = StringBuilder()
                var relayToggled = false
                // Collects the data lines of one SSE record until a blank line ends it.
                val data = StringBuilder()
                fun flush() {
                    if (data.isEmpty()) return
                    val payload = data.toString(); data.clear()
                    // A record whose data is not JSON is dropped.
                    val ev = try { JSONObject(payload) } catch (e: Exception) { return }
                    when (ev.optString("type")) {
                        "music_play" -> {
                            val tr = MusicTrack(
                                title = ev.optString("title").ifBlank { "Now playing" },
                                artist = ev.optString("artist").takeIf { it.isNotBlank() },
                                streamUrl = ev.optString("stream_url"),
                                thumbnailUrl = ev.optString("thumbnail").takeIf { it.isNotBlank() },
                                durationMs = ev.optLong("duration_ms").takeIf { it > 0 },
                                sourceUrl = ev.optString("source_url").takeIf { it.isNotBlank() },
                            )
                            // Music events do not go through toTranscript. They apply even after
                            // the transcript was replaced, and only when a stream URL is present.
                            if (tr.streamUrl.isNotBlank()) runBlocking(Dispatchers.Main) { ui.music = tr }
                        }
                        "music_stop" -> runBlocking(Dispatchers.Main) { ui.music = null }
                        "done" -> { val tid = ev.optLong("thread_id", 0); if (tid > 0) toTranscript { ui.currentThreadId = tid; prefs.edit().putLong("thread_id", tid).apply() } }
                        "text" -> { val delta = ev.optString("delta"); if (delta.isEmpty()) return; toTranscript { appendText(bubbleIndex, full, delta) } }
                        "tool" -> { val name = ev.optString("tool"); if (name == "lipi_set_relay") relayToggled = true; toTranscript { showToolStatus(bubbleIndex, name) } }
                        "error" -> { val em = ev.optString("message", "Assistant unavailable"); toTranscript { showError(bubbleIndex, em) } }
                    }
                }
                val src = resp.body?.source() ?: throw RuntimeException("empty body")
                while (!src.exhausted()) {
                    // null means the stream has ended.
                    val line = src.readUtf8Line() ?: break
                    when {
                        // A blank line ends the record and dispatches it.
                        line.isEmpty() -> flush()
                        line.startsWith(":") -> { /* comment / keepalive */ }
                        line.startsWith("data:") -> {
                            // Drops "data:" and one following space. Example: "data:
                            // {\"type\":\"done\"}" leaves {"type":"done"}.
                            val v = line.substring(5).let { if (it.startsWith(" ")) it.substring(1) else it }
                            // Several data lines in one record are joined with newlines.
                            if (data.isNotEmpty()) data.append('\n')
                            data.append(v)
                        }
                    }
                }
                // Dispatches a last record when the stream ends without a trailing blank line.
                flush()
                // Not gated by the epoch. finishBubble checks that the index is still in range.
                runBlocking(Dispatchers.Main) { finishBubble(bubbleIndex) }
                // Refreshes devices only when the relay tool ran and some reply text arrived.
                if (relayToggled && full.isNotBlank()) runBlocking(Dispatchers.Main) { confirmRelayToggle(full.toString()) }
            }
        }
    }

    /**
     * appendText rewrites the bubble from the whole reply, so the next text delta replaces this
     * status text again.
     */
    private fun showToolStatus(bubbleIndex: AtomicReference<Int?>, tool: String) {
        // Replaces the text of this turn's assistant bubble. If there is none yet, the status is not
        // shown.
        val idx = bubbleIndex.get() ?: -1
        if (idx >= 0) {
            ui.chatMessages = ui.chatMessages.toMutableList().apply {
                set(idx, get(idx).copy(content = statusForTool(tool), typing = true))
            }
        }
    }

    /**
     * The first delta appends a new bubble and records its index. Later deltas rewrite that same
     * bubble.
     */
    private fun appendText(bubbleIndex: AtomicReference<Int?>, full: StringBuilder, delta: String) {
        ui.chatTyping = false
        full.append(delta)
        val list = ui.chatMessages.toMutableList()
        val i = bubbleIndex.get()
        // Example: with 5 messages the first delta adds index 5. Every later delta rewrites index
        // 5 with the full text.
        if (i == null) {
            list.add(ChatMessage(ChatRole.Assistant, full.toString(), streaming = true))
            bubbleIndex.set(list.lastIndex)
        } else {
            list[i] = list[i].copy(content = full.toString(), typing = false)
        }
        ui.chatMessages = list
    }

    /**
     * An error before any text adds a new bubble. After text has arrived, it replaces that
     * bubble's content.
     */
    private fun showError(bubbleIndex: AtomicReference<Int?>, msg: String) {
        ui.chatTyping = false
        val list = ui.chatMessages.toMutableList()
        val i = bubbleIndex.get()
        if (i == null) list.add(ChatMessage(ChatRole.Assistant, msg, error = true))
        else list[i] = list[i].copy(content = msg, error = true)
        ui.chatMessages = list
    }

    /** Finalize the streaming assistant bubble in place. */
    private fun finishBubble(bubbleIndex: AtomicReference<Int?>) {
        bubbleIndex.get()?.let { i ->
            val cur = ui.chatMessages
            // The range check keeps this from failing when the transcript shrank since the index
            // was recorded.
            if (i in cur.indices) ui.chatMessages = cur.toMutableList().apply { set(i, get(i).copy(streaming = false)) }
        }
    }

    // After the assistant toggled a relay, pull fresh device state so the
    // grid matches its reply.
    private suspend fun confirmRelayToggle(reply: String) {
        if (reply.isBlank()) return
        // Called inside runBlocking on Main. get switches to IO on its own, and its Result is
        // ignored.
        fetchDevices()
    }

    // ---- Threads ----------------------------------------------------------

    suspend fun loadChatThreads() {
        if (sessionToken.isEmpty()) return
        // Cleared in finally, on success or failure.
        ui.chatThreadsLoading = true
        try {
            val r = get("/v1/chat/threads")
            val a = r.optJSONArray("threads") ?: JSONArray()
            // Entries that are not objects are skipped. Missing fields become 0 or "".
            ui.chatThreads = (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                ChatThreadRow(o.optLong("id"), o.optString("title"), o.optString("created_at"), o.optString("updated_at"))
            }
        } catch (e: Exception) {
            ui.toast = Toast(e.message ?: "Couldn't load chats", isError = true)
        } finally { ui.chatThreadsLoading = false }
    }

    suspend fun openChatThread(id: Long) {
        if (sessionToken.isEmpty()) return
        try {
            val r = get("/v1/chat/threads/$id")
            // The id in the server's reply takes priority over the requested one, and it is saved
            // for restore.
            ui.currentThreadId = r.optLong("id", id); prefs.edit().putLong("thread_id", ui.currentThreadId).apply()
            val a = r.optJSONArray("messages") ?: JSONArray()
            ui.chatMessages = (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                ChatMessage(if (o.optString("role") == "user") ChatRole.User else ChatRole.Assistant, o.optString("content"))
            }
            // Raised after the transcript is replaced, so a reply still streaming for the previous
            // thread stops writing.
            chatEpoch++
        } catch (e: Exception) { ui.toast = Toast(e.message ?: "Couldn't open the chat", isError = true) }
    }

    fun newChatThread() {
        // Clears the saved thread as well, so a restart opens an empty chat.
        ui.currentThreadId = 0; prefs.edit().remove("thread_id").apply(); ui.chatMessages = emptyList(); chatEpoch++
    }

    suspend fun deleteChatThread(id: Long) {
        if (sessionToken.isEmpty()) return
        // The list is filtered only after the DELETE succeeded.
        try { delete("/v1/chat/threads/$id"); ui.chatThreads = ui.chatThreads.filter { it.id != id }
            // Clears the open chat only if it was the thread deleted. On any failure the list is
            // left unchanged, and the failure shown.
            if (ui.currentThreadId == id) newChatThread() } catch (e: Exception) { ui.toast = Toast(e.message ?: "Couldn't delete the chat", isError = true) }
    }

    // ---- Skills (connected services) --------------------------------------

    suspend fun loadSkills() {
        if (sessionToken.isEmpty()) return
        ui.skillsLoading = true
        try {
            // A missing "skills" array gives an empty server list, to which music is still added.
            val r = get("/v1/skills"); val a = r.optJSONArray("skills") ?: JSONArray()
            ui.skills = (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                Skill(o.optString("id"), o.optString("name"), o.optString("description"),
                    o.optString("provider"), o.optBoolean("connected", false))
            }
            // Music is a built-in skill — show it alongside the server ones,
            // controlled by the local flag.
            ui.skills = if (ui.skills.any { it.id == "music" })
                // A music entry from the server is kept, but its connected flag is overwritten by
                // the local musicEnabled.
                ui.skills.map { if (it.id == "music") it.copy(connected = ui.musicEnabled) else it }
            else
                ui.skills + Skill("music", "Music",
                    "Play any song from YouTube. Just ask in chat: \"play tum hi ho\".",
                    "youtube", ui.musicEnabled)
        } catch (e: Exception) {
            ui.toast = Toast(e.message ?: "Couldn't load skills", isError = true)
        } finally { ui.skillsLoading = false }
    }

    /** Start authorization: returns the provider URL to open. Music is
     *  enabled locally instead and returns "". */
    suspend fun startSkillConnect(id: String): String {
        // Music skips both the token check and the server, and returns "" in place of a URL.
        if (id == "music") { ui.musicEnabled = true; ui.toast = Toast("Music connected — try \"play tum hi ho\" in chat."); loadSkills(); return "" }
        // Throws instead of returning a Result, so callers must catch it, as they must for post's
        // errors.
        if (sessionToken.isEmpty()) throw RuntimeException("Sign in first")
        val body = JSONObject().put("callback_scheme", "lipi").put("return_to", "/")
        val r = post("/v1/skills/$id/connect", body)
        val url = r.optString("authorize_url")
        // A reply without an authorize URL is treated as a failure.
        if (url.isBlank()) throw RuntimeException("Bad authorize URL")
        return url
    }

    suspend fun disconnectSkill(id: String) {
        // Music is turned off locally with no request.
        if (id == "music") { ui.musicEnabled = false; ui.toast = Toast("Music disconnected"); loadSkills(); return }
        if (sessionToken.isEmpty()) return
        // A failed request throws to the caller, and no toast is shown here.
        post("/v1/skills/$id/disconnect", JSONObject())
        ui.toast = Toast("${id.replaceFirstChar { it.titlecase() }} disconnected"); loadSkills()
    }

    /** Finalize a Swiggy OAuth (PKCE) connection: exchange the authorization
     *  code (with our PKCE verifier) for tokens, then refresh the skills. */
    suspend fun exchangeSwiggy(code: String, verifier: String, redirectUri: String) {
        // Unlike disconnectSkill, failures are caught and shown as a toast, and nothing is thrown.
        try {
            val body = JSONObject().put("code", code).put("code_verifier", verifier).put("redirect_uri", redirectUri)
            post("/v1/skills/swiggy/exchange", body)
            ui.toast = Toast("Swiggy connected — try ordering in chat.")
            loadSkills()
        } catch (e: Exception) {
            ui.toast = Toast(e.message ?: "Swiggy connect failed", isError = true)
        }
    }

    /** Map a skill-callback result to a toast. */
    fun handleSkillCallback(skill: String, ok: Boolean, reason: String) {
        // Only the success text capitalizes the skill. Example: "calendar" with reason "denied"
        // gives "calendar connect failed (denied)".
        if (ok) ui.toast = Toast("${skill.replaceFirstChar { it.titlecase() }} connected — try ordering in chat.")
        else ui.toast = Toast("$skill connect failed${if (reason.isNotEmpty()) " ($reason)" else ""}", isError = true)
    }

    companion object {
        /**
         * A getter, so Cloud.API_BASE is read on every request rather than captured once.
         */
        private val API_BASE get() = Cloud.API_BASE
    }
}
