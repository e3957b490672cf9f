package com.fennelor.homecontrol

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class VoiceClient(private val tokenProvider: () -> String) {
    // One voice session. Mic PCM is streamed to the server over a WebSocket as
    // it's captured; reply audio is played back as its chunks arrive. The user
    // can cancel the reply mid-flight.

    enum class State { IDLE, LISTENING, THINKING, SPEAKING, ERROR }

    var state: State by mutableStateOf(State.IDLE); private set
    var heard: String by mutableStateOf(""); private set
    var heardFinal: Boolean by mutableStateOf(false); private set
    var spoken: String by mutableStateOf(""); private set
    var fired: Int by mutableStateOf(0); private set
    var errorText: String? by mutableStateOf(null); private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // long-lived socket
        .build()

    private var ws: WebSocket? = null
    private var recordJob: Job? = null
    private var playbackJob: Job? = null
    private var finishJob: Job? = null
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var playbackChan: Channel<ByteArray>? = null

    @Volatile private var totalFramesWritten = 0L // total 16-bit mono frames written to the track
    private var serverReady = false // true after the server's `ready`; the socket is open before we know we can talk

    // --- websocket lifecycle ------------------------------------------------

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Don't open the mic yet — wait for the server's {"type":"ready"} so a
            // first utterance spoken before the server can take audio isn't lost.
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not JSON are ignored.
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (msg.optString("type")) {
                // The mic opens only while the user is still talking: not after stop() or cancel().
                "ready" -> { serverReady = true; if (state == State.LISTENING) runCatching { startCapture() }.onFailure { postError(it.message ?: "mic failed") } }
                "transcript.partial" -> { heard = msg.optString("text"); heardFinal = false }
                "transcript.final" -> { heard = msg.optString("text"); heardFinal = true; state = State.THINKING }
                "response" -> {
                    val t = msg.optString("transcript")
                    // An empty transcript leaves the text already heard in place.
                    if (t.isNotEmpty()) { heard = t; heardFinal = true }
                    spoken = msg.optString("text")
                    fired = msg.optInt("fired", 0)
                }
                "tts.start" -> state = State.SPEAKING
                "tts.end", "tts.error" -> scheduleFinish()
                "error" -> postError(msg.optString("error", "error"))
            }
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            enqueueTTS(bytes.toByteArray())
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            postError(t.message ?: "connection error")
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    fun start() {
        // Only an idle or failed session can start again, so a double tap doesn't open a second
        // socket.
        if (state != State.IDLE && state != State.ERROR) return
        errorText = null; heard = ""; heardFinal = false; spoken = ""; fired = 0; serverReady = false
        val tok = tokenProvider()
        if (tok.isEmpty()) { state = State.ERROR; errorText = "Not signed in."; return }
        try {
            // Playback is set up before the socket opens so reply chunks always have a channel;
            // enqueueTTS drops bytes while playbackChan is null.
            startPlayback()
            val req = Request.Builder().url("${System.getProperty("lipi.voice.url") ?: VOICE_STREAM_URL}?token=$tok").build()
            // Listening before the socket opens, so the server's ready always finds it.
            state = State.LISTENING
            ws = http.newWebSocket(req, listener)
        } catch (e: SecurityException) { state = State.ERROR; errorText = "Microphone permission denied."; tearDown() }
          catch (e: Throwable) { state = State.ERROR; errorText = e.message ?: "startup failed"; tearDown() }
    }

    // Stop talking and wait for the reply; playback keeps going, then state returns to idle.
    fun stop() {
        val w = ws ?: return
        w.send("{\"type\":\"stop\"}")
        stopCapture()
        // The socket stays open so the reply and tts.end can still arrive; scheduleFinish moves
        // back to idle.
        state = State.THINKING
    }

    // Bail out: interrupt the answer (if any is playing) and close.
    fun cancel() {
        // Sent before tearDown, which closes the socket.
        ws?.send("{\"type\":\"cancel\"}")
        tearDown()
        state = State.IDLE
    }

    /**
     * The scope is cancelled for good, so this client cannot be started again after release.
     */
    fun release() { tearDown(); scope.coroutineContext[Job]?.cancel() }

    // --- mic capture --------------------------------------------------------

    @SuppressLint("MissingPermission")
    private fun startCapture() {
        val minBuf = AudioRecord.getMinBufferSize(CAPTURE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // FRAME_BYTES * 4 is 12,800 bytes, 400ms of capture, so a slow send doesn't overrun the
        // recorder when the platform minimum is smaller.
        val bufSize = max(minBuf, FRAME_BYTES * 4)
        val rec = AudioRecord(MediaRecorder.AudioSource.MIC, CAPTURE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
        // error() throws; in the ready handler runCatching turns that into postError.
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); error("AudioRecord init failed") }
        record = rec
        rec.startRecording()
        Log.i("HomeVoice", "AudioRecord started: minBuf=$minBuf bufBytes=$bufSize recState=${rec.recordingState}")
        recordJob = scope.launch {
            val frame = ByteArray(FRAME_BYTES)
            var frameIdx = 0
            try {
                // stopCapture nulls record, which ends this loop even if the read returns before
                // cancellation is seen.
                while (isActive && record != null) {
                    val n = rec.read(frame, 0, frame.size)
                    if (n > 0) {
                        if (frameIdx < 5) {
                            // log first frames' peak amplitude so we can tell if capture is real audio or zeros.
                            var peak = 0
                            var i = 0
                            // Rebuilds little-endian signed samples; e.g. bytes 0x00, 0x80 give
                            // 0x8000, which becomes -32768 and then a peak of 32768.
                            while (i + 1 < n) { var s = (frame[i].toInt() and 0xff) or (frame[i + 1].toInt() shl 8); if (s > 0x7fff) s -= 0x10000; if (s < 0) s = -s; if (s > peak) peak = s; i += 2 }
                            Log.i("HomeVoice", "frame#$frameIdx bytes=$n peak=$peak")
                            frameIdx++
                        }
                        // A null socket means teardown ran, so capture stops instead of reading
                        // into nothing.
                        val w = ws ?: break
                        // Send a copy of only the bytes read; the buffer is reused.
                        w.send(frame.copyOf(n).toByteString())
                    }
                }
            } catch (_: Throwable) {}
        }
    }

    private fun stopCapture() {
        recordJob?.cancel(); recordJob = null
        try { record?.stop() } catch (_: Throwable) {}
        try { record?.release() } catch (_: Throwable) {}
        record = null
    }

    // --- audio playback -----------------------------------------------------

    private fun startPlayback() {
        // The 48,000-byte floor is 24,000 frames, about 1s of 24kHz mono audio buffered ahead.
        val bufSize = max(AudioTrack.getMinBufferSize(PLAYBACK_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 48_000)
        val t = AudioTrack(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            AudioFormat.Builder().setSampleRate(PLAYBACK_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
            bufSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
        track = t
        t.play()
        // Frame count restarts with each new track, since the head position of the new track
        // starts at zero.
        totalFramesWritten = 0
        val chan = Channel<ByteArray>(capacity = Channel.UNLIMITED)
        playbackChan = chan
        playbackJob = scope.launch {
            try {
                for (chunk in chan) {
                    val written = t.write(chunk, 0, chunk.size) // blocks as the buffer fills; paces us to real time
                    // written is in bytes; 16-bit mono is 2 bytes per frame, so a 4800-byte chunk
                    // adds 2400 frames (100ms at 24kHz), the same unit as the playback head.
                    if (written > 0) totalFramesWritten += written / 2
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * The channel is unlimited, so trySend only fails once it is closed, and late chunks are then
     * dropped.
     */
    private fun enqueueTTS(bytes: ByteArray) { playbackChan?.trySend(bytes) }

    private fun stopPlayback() {
        try { playbackChan?.close() } catch (_: Throwable) {}
        playbackChan = null
        playbackJob?.cancel(); playbackJob = null
        try { track?.stop() } catch (_: Throwable) {}
        try { track?.release() } catch (_: Throwable) {}
        track = null
    }

    // --- finish / error -----------------------------------------------------

    private fun postError(msg: String) {
        // Runs on Main, so tearDown and the state change happen there even when the failure comes
        // from a socket thread.
        scope.launch(Dispatchers.Main) { state = State.ERROR; errorText = msg; tearDown() }
    }

    private fun scheduleFinish() {
        finishJob = scope.launch {
            try { playbackChan?.close() } catch (_: Throwable) {}
            // Reading totalFramesWritten before the playback loop drains the closed channel would
            // stop the wait early and cut off the tail of the reply.
            playbackJob?.join() // all chunks written, so totalFramesWritten is final
            val t = track
            if (t != null) {
                // Bounds the wait to 12s so a head that stalls or never reaches the total still
                // ends in teardown.
                val deadline = System.currentTimeMillis() + 12_000
                while (isActive && System.currentTimeMillis() < deadline) {
                    // playbackHeadPosition is a 32-bit frame count that can wrap past
                    // Int.MAX_VALUE into negatives, so it is masked to an unsigned value before
                    // comparing with the Long total.
                    val head = t.playbackHeadPosition.toLong() and 0xffffffffL
                    if (head >= totalFramesWritten) break
                    delay(40)
                }
            }
            delay(120)
            withContext(Dispatchers.Main) { tearDown(); state = State.IDLE }
        }
    }

    private fun tearDown() {
        // A finish still pending belongs to this session; left running it would tear down the next.
        finishJob?.cancel(); finishJob = null
        stopCapture()
        stopPlayback()
        try { ws?.close(1000, null) } catch (_: Throwable) {}
        ws = null
        serverReady = false
    }

    companion object {
        private const val VOICE_STREAM_URL = "wss://voice.example/v1/voice/stream"
        private const val CAPTURE_RATE = 16_000
        private const val PLAYBACK_RATE = 24_000
        private const val FRAME_BYTES = 3200 // 100ms of 16-bit mono @ 16kHz
    }
}
