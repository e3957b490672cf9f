// Stand-in for the Lipi cloud (see CloudStandIn.kt): the assistant's chat stream, threads, skills.
// The real assistant is a language model; this one answers from the message by plain rules:
// "turn on/off <relay name | relay N> [<box name>]" switches it as the WebSocket's `set` does (log
// source "chat"), "play <title>" plays a stand-in stream, "stop the music" stops it, anything else
// gets a short reply built from it. A switch the user may not make gets `error` before any text;
// one on an offline box gets `error` after the text began; no message gets `error`.
// Skills: connect hands out a consent page, /oauth/<id>/authorize?state=..., where the user
// approves at once: it connects the skill and sends the browser back to the app's callback,
//   <callback_scheme>://skill-callback?skill=<id>&ok=1   (or &ok=0&reason=<why>)
// `lastAuthorize` keeps the last consent link for the host, as `lastCode` keeps the sign-in code.
package com.fennelor.homecontrol.standin

import com.fennelor.homecontrol.standin.CloudStandIn.Companion.fail
import com.fennelor.homecontrol.standin.CloudStandIn.Companion.ok
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/** One chat thread of a user: its turns as (role, content). */
class ChatThread(val id: Long, val userId: Long, val title: String) {
    val createdAt = Instant.now().toString()
    var updatedAt = createdAt
    val messages = mutableListOf<Pair<String, String>>()
}

/** The assistant's state in one cloud. */
class Assistant {
    val threads = mutableListOf<ChatThread>() // latest first
    val connected = mutableMapOf<Long, MutableSet<String>>() // user id -> skill ids
    val pending = mutableMapOf<String, Triple<Long, String, String>>() // consent state -> user id, skill, scheme
    var nextThread = 1L
    @Volatile var lastAuthorize: String? = null
}

private val assistants = WeakHashMap<CloudStandIn, Assistant>()
val CloudStandIn.assistant: Assistant get() = synchronized(assistants) { assistants.getOrPut(this) { Assistant() } }

private val skills = mapOf(
    "swiggy" to ("Swiggy" to "Order food and Instamart groceries in chat."),
    "zomato" to ("Zomato" to "Order from restaurants near you in chat."),
)

internal fun CloudStandIn.assistantRoute(c: CloudStandIn.Call): MockResponse? {
    val u = c.user!!
    val a = assistant
    val p = c.parts
    val mine = a.connected.getOrPut(u.id) { mutableSetOf() }
    return when {
        c.path == "/v1/chat/stream" -> chat(u, c.body)
        c.path == "/v1/chat/threads" -> ok(JSONObject().put("threads", JSONArray(a.threads.filter { it.userId == u.id }.map { t ->
            JSONObject().put("id", t.id).put("title", t.title).put("created_at", t.createdAt).put("updated_at", t.updatedAt)
        })))
        p.size == 4 && p[1] == "chat" && p[2] == "threads" -> {
            val t = a.threads.firstOrNull { it.id == p[3].toLongOrNull() && it.userId == u.id } ?: return fail(404, "No such thread")
            if (c.method == "DELETE") { a.threads -= t; return ok(JSONObject().put("ok", true)) }
            ok(JSONObject().put("id", t.id).put("title", t.title)
                .put("messages", JSONArray(t.messages.map { (r, m) -> JSONObject().put("role", r).put("content", m) })))
        }
        c.path == "/v1/skills" -> ok(JSONObject().put("skills", JSONArray(skills.map { (id, s) ->
            JSONObject().put("id", id).put("name", s.first).put("description", s.second).put("provider", id).put("connected", id in mine)
        })))
        p.size == 4 && p[1] == "skills" && c.method == "POST" -> {
            val id = p[2]
            if (id !in skills) return fail(404, "No such skill")
            when (p[3]) {
                "connect" -> {
                    val state = UUID.randomUUID().toString()
                    a.pending[state] = Triple(u.id, id, c.body.optString("callback_scheme", "lipi"))
                    a.lastAuthorize = "$base/oauth/$id/authorize?state=$state"
                    ok(JSONObject().put("authorize_url", a.lastAuthorize))
                }
                "disconnect" -> { mine -= id; ok(JSONObject().put("ok", true)) }
                "exchange" -> if (id != "swiggy") null
                    else if (c.body.optString("code").isBlank() || c.body.optString("code_verifier").isBlank()) fail(400, "Missing code")
                    else { mine += id; ok(JSONObject().put("ok", true)) }
                else -> null
            }
        }
        else -> null
    }
}

/** The provider's consent page, opened in the browser (no session): the state names who asked. */
internal fun CloudStandIn.consentPage(c: CloudStandIn.Call): MockResponse {
    val skill = c.parts.getOrElse(1) { "" }
    val asked = assistant.pending.remove(c.query["state"])?.takeIf { it.second == skill }
    asked?.let { assistant.connected.getOrPut(it.first) { mutableSetOf() } += skill }
    val back = "${asked?.third ?: "lipi"}://skill-callback?skill=$skill&" + if (asked != null) "ok=1" else "ok=0&reason=expired"
    val say = if (asked != null) "Lipi may now use ${skills[skill]?.first}." else "This link has expired."
    return MockResponse().setHeader("Content-Type", "text/html").setBody(
        "<html><head><meta http-equiv=\"refresh\" content=\"0;url=$back\"></head><body><p>$say</p><a href=\"$back\">Back to Lipi</a></body></html>")
}

/** One chat turn as `data:` events: what the message asks is done, then said in several deltas. */
private fun CloudStandIn.chat(u: CloudStandIn.User, body: JSONObject): MockResponse {
    val a = assistant
    val evs = mutableListOf<JSONObject>()
    fun ev(type: String) = JSONObject().put("type", type).also { evs += it }
    val msg = body.optString("message").trim()
    val given = body.optLong("thread_id")
    if (msg.isEmpty()) {
        ev("error").put("message", "There is no message to answer")
        ev("done").put("thread_id", given)
        return sse(evs)
    }
    val t = a.threads.firstOrNull { it.id == given && it.userId == u.id } ?: ChatThread(a.nextThread++, u.id, msg.take(40))
    var reply = ""
    fun say(s: String) { reply += s; Regex("\\S+\\s*").findAll(s).map { it.value }.chunked(3).forEach { ev("text").put("delta", it.joinToString("")) } }
    fun err(s: String) { reply = s; ev("error").put("message", s) }

    val i = RegexOption.IGNORE_CASE
    val play = Regex("^play\\s+(.+?)[.!]*$", i).find(msg)?.groupValues?.get(1)
    val playing = body.optString("currently_playing")
    val onOff = Regex("\\b(on|off)\\b", i).find(msg)?.value?.lowercase()
    val boxes = boxesOf(u)
    val hits = relaysNamed(u, msg)
    fun label(b: CloudStandIn.Box, ch: Int) = "${b.relayNames["$ch"] ?: "relay $ch"} in ${b.name}"
    when {
        play != null -> {
            ev("tool").put("tool", "music_search")
            ev("music_play").put("title", play).put("stream_url", "$base/music/${URLEncoder.encode(play, "UTF-8")}.mp3")
            say("Playing $play.")
        }
        Regex("\\bstop\\b", i).containsMatchIn(msg) && Regex("\\b(music|song|playing)\\b", i).containsMatchIn(msg) ->
            if (playing.isEmpty()) say("Nothing is playing right now.") else { ev("music_stop"); say("Stopped $playing.") }
        onOff != null && hits.size > 1 -> say("Which one do you mean: ${hits.joinToString(" or ") { (b, ch) -> label(b, ch) }}?")
        onOff != null && hits.size == 1 && msg.endsWith("?") -> hits[0].let { (b, ch) -> say("${label(b, ch)} is ${if (b.states[ch - 1]) "on" else "off"}.") }
        onOff != null && hits.size == 1 -> {
            val (b, ch) = hits[0]
            ev("tool").put("tool", "lipi_set_relay")
            if (!b.online) {
                say("Switching ${label(b, ch)} $onOff… ")
                err("${b.name} is offline, so ${label(b, ch)} was not switched.")
            } else setRelay(u, b, ch, onOff == "on", "chat")?.let { err(it) } ?: say("Done: ${label(b, ch)} is now $onOff.")
        }
        else -> say("I can't help with \"$msg\" yet. Ask me to switch a relay" +
            boxes.joinToString(" or ", " of ") { it.name }.takeIf { boxes.isNotEmpty() }.orEmpty() + ", or to play a song.")
    }
    ev("done").put("thread_id", t.id)
    t.messages += "user" to msg
    t.messages += "assistant" to reply
    t.updatedAt = Instant.now().toString()
    a.threads -= t
    a.threads.add(0, t)
    return sse(evs)
}

/** The relays of [u] that [msg] names (a relay's name, or "relay N"), in the box it names, else in any of theirs. */
internal fun CloudStandIn.relaysNamed(u: CloudStandIn.User, msg: String): List<Pair<CloudStandIn.Box, Int>> {
    val i = RegexOption.IGNORE_CASE
    val num = Regex("\\brelay\\s*(\\d+)", i).find(msg)?.groupValues?.get(1)?.toInt()
    val boxes = boxesOf(u)
    return boxes.filter { msg.contains(it.name, true) }.ifEmpty { boxes }.flatMap { b ->
        (1..b.relayCount).filter { ch -> ch == num || b.relayNames["$ch"]?.let { Regex("\\b${Regex.escape(it)}\\b", i).containsMatchIn(msg) } == true }
            .map { b to it }
    }
}

private fun sse(evs: List<JSONObject>) = MockResponse().setHeader("Content-Type", "text/event-stream")
    .setBody(evs.joinToString("") { "data: $it\n\n" }).throttleBody(64, 30, TimeUnit.MILLISECONDS)
