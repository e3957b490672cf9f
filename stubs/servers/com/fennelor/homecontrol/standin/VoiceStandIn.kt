// Stand-in for the Lipi voice server (speech recognition, the assistant, speech synthesis), which
// can't be had here: the WebSocket at /v1/voice/stream on loopback (OkHttp's MockWebServer). Its
// "recognition" reads the words that the microphone's stand-in (`say`, over Robolectric's
// AudioRecord) carries one character a sample; its assistant switches the named relays through the
// cloud stand-in; its "speech" is silent 24 kHz 16-bit mono PCM, as long as the reply's text.
package com.fennelor.homecontrol.standin

import java.net.InetAddress
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.robolectric.shadows.ShadowAudioRecord

class VoiceStandIn {
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                if (url.encodedPath != PATH) return MockResponse().setResponseCode(404)
                return MockResponse().withWebSocketUpgrade(Turn(StandIns.cloud.userForToken(url.queryParameter("token"))))
            }
        }
    }
    val url get() = "ws://127.0.0.1:${server.port}$PATH"

    fun start(): VoiceStandIn = apply { server.start(InetAddress.getByName("127.0.0.1"), 0) }

    /** One voice session of [u] (null: a token the cloud did not issue). */
    private class Turn(val u: CloudStandIn.User?) : WebSocketListener() {
        private var frames = 0
        private val heard = StringBuilder()
        @Volatile private var cancelled = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (u == null) { webSocket.send(JSONObject().put("type", "error").put("error", "Not signed in").toString()); webSocket.close(1008, null); return }
            webSocket.send(JSONObject().put("type", "ready").toString())
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            frames++
            val before = heard.length
            for (i in 0 until bytes.size - 1 step 2) {
                val s = (bytes[i].toInt() and 0xff) or (bytes[i + 1].toInt() shl 8)
                if (s in 32..126) heard.append(s.toChar())
            }
            if (heard.length > before) webSocket.send(JSONObject().put("type", "transcript.partial").put("text", heard.toString()).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            when (JSONObject(text).optString("type")) {
                "stop" -> reply(webSocket)
                "cancel" -> cancelled = true
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { cancelled = true; webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { cancelled = true }

        private fun reply(ws: WebSocket) {
            val said = heard.toString().trim()
            ws.send(JSONObject().put("type", "transcript.final").put("text", said).toString())
            thread {
                Thread.sleep(400) // the assistant's turn takes a moment
                if (cancelled) return@thread
                val (text, fired) = answer(said)
                ws.send(JSONObject().put("type", "response").put("transcript", said).put("text", text).put("fired", fired).toString())
                ws.send(JSONObject().put("type", "tts.start").toString())
                // 60 ms of speech a character, sent in 100 ms chunks (4,800 bytes) at the pace it plays.
                var left = text.length * 60 * 48
                while (left > 0 && !cancelled) {
                    val n = minOf(left, 4800); left -= n
                    ws.send(ByteArray(n).toByteString()); Thread.sleep(100)
                }
                if (!cancelled) ws.send(JSONObject().put("type", "tts.end").toString())
            }
        }

        // "on" or "off" with the relays named as chat names them (name or "relay N", optional box) switches those relays of the caller's boxes.
        private fun answer(said: String): Pair<String, Int> = synchronized(StandIns.cloud) {
            val cloud = StandIns.cloud
            if (said.isEmpty()) return "I heard ${frames / 10.0} seconds of audio but no words." to 0
            val words = said.lowercase().split(Regex("\\W+"))
            val on = "on" in words
            val named = cloud.relaysNamed(u!!, said).map { (b, ch) -> Triple(b, ch, b.relayNames["$ch"] ?: "relay $ch") }
            if (on == ("off" in words) || named.isEmpty()) return "You said \"$said\". Name a relay and say on or off." to 0
            val done = named.filter { (b, ch) -> cloud.setRelay(u, b, ch, on, "voice") == null }
            if (done.isEmpty()) return "You can't switch ${named.joinToString(" or ") { it.third }}." to 0
            "Turned ${if (on) "on" else "off"} ${done.joinToString(" and ") { it.third }}." to done.size
        }
    }

    companion object {
        const val PATH = "/v1/voice/stream"

        /** The microphone's stand-in: it "speaks" [words], one character a sample, then silence, in real time. */
        fun say(words: String) {
            val speech = ArrayDeque(words.toList())
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(size / 32L) // 16 kHz 16-bit mono: 32 bytes a millisecond
                    for (i in off until off + size - 1 step 2) {
                        val c = speech.removeFirstOrNull()?.code ?: 0
                        b[i] = c.toByte(); b[i + 1] = (c shr 8).toByte()
                    }
                    return size
                }
            })
        }
    }
}
