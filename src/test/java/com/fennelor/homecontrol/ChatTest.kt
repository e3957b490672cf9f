package com.fennelor.homecontrol

import android.speech.tts.TextToSpeech
import com.fennelor.homecontrol.standin.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @Before
    fun standIns() = StandIns.start()

    @After
    fun closeSockets() = closeAll()

    private fun LipiStore.said() = ui.chatMessages.map { it.content }

    /** "what's on" is answered locally; a relay named in chat is switched, its reply streamed into one bubble. */
    @Test
    fun statusAndRelayByChat() {
        val s = signIn()
        val calls = StandIns.cloud.server.requestCount
        s.await { sendChat("what's on") }
        assertEquals(calls, StandIns.cloud.server.requestCount)
        val seen = mutableSetOf<ChatMessage>()
        s.await({ s.ui.chatMessages.lastOrNull()?.takeIf { it.streaming }?.let { seen += it } }) { sendChat("Turn on the fan") }
        assertEquals(listOf("what's on", "1 relay on across 2 boxes.", "Turn on the fan", "Done: Fan in Living Room is now on."), s.said())
        assertTrue(seen.size > 1 && seen.all { s.said().last().startsWith(it.content) } && !s.ui.chatMessages.last().streaming)
        assertEquals("chat", StandIns.cloud.log.last().source)
        runBlocking { s.fetchDevices() }
        assertEquals(listOf(true, true, false, false), s.ui.devices.first { it.name == "Living Room" }.states)
    }

    @Test
    fun musicPlaysAndStops() {
        val s = signIn()
        s.await { sendChat("play tum hi ho") }
        assertEquals("tum hi ho", s.ui.music!!.title)
        assertTrue(s.ui.music!!.streamUrl.startsWith(StandIns.cloud.base))
        s.await { sendChat("stop the music") }
        assertNull(s.ui.music)
        assertEquals("Stopped tum hi ho.", s.said().last())
    }

    /** A refused switch errs before any text (its own bubble); an offline box errs after text (same bubble). */
    @Test
    fun errorBeforeAndAfterText() {
        val member = signIn("+14155550123")
        member.await { sendChat("turn on relay 3") }
        assertEquals(listOf("turn on relay 3", "No access to relay 3 of Living Room"), member.said())
        assertTrue(member.ui.chatMessages.last().error)
        val owner = signIn()
        owner.await { sendChat("turn on relay 1 in Garage") }
        assertEquals(listOf("turn on relay 1 in Garage", "Garage is offline, so relay 1 in Garage was not switched."), owner.said())
        assertTrue(owner.ui.chatMessages.last().error && !owner.ui.chatMessages.last().streaming)
    }

    @Test
    fun threadsKeptListedOpenedDeleted() {
        val s = signIn()
        s.await { sendChat("turn off the lamp") }
        val first = s.ui.currentThreadId
        s.await { sendChat("hello there") }
        assertEquals(first, s.ui.currentThreadId)
        s.newChatThread()
        s.await { sendChat("play ghoomar") }
        s.await { loadChatThreads() }
        assertEquals(listOf("play ghoomar", "turn off the lamp"), s.ui.chatThreads.map { it.title })
        s.await { openChatThread(first) }
        assertEquals(4, s.said().size)
        assertEquals("hello there", s.said()[2])
        s.await { deleteChatThread(first) }
        assertEquals(listOf("play ghoomar"), s.ui.chatThreads.map { it.title })
        assertTrue(s.ui.currentThreadId == 0L && s.ui.chatMessages.isEmpty())
        s.await { loadChatThreads() }
        assertEquals(1, s.ui.chatThreads.size)
    }

    /** A reply still streaming when another thread opens, or a new chat starts, writes nothing into it. */
    @Test
    fun replyStreamingWhileTheTranscriptIsReplaced() {
        val s = signIn()
        s.await { sendChat("hello there") }
        val first = s.ui.currentThreadId
        val opened = s.said()
        s.newChatThread()
        s.await({ if (s.ui.chatBusy && s.ui.currentThreadId == 0L) runBlocking { s.openChatThread(first) } }) { sendChat("turn on the fan") }
        assertEquals(first to opened, s.ui.currentThreadId to s.said())
        s.await({ if (s.ui.chatMessages.lastOrNull()?.streaming == true) s.newChatThread() }) { sendChat("turn off the fan") }
        assertEquals(0L to emptyList<String>(), s.ui.currentThreadId to s.said())
    }

    @Test
    fun speakerReadsAFinishedReplyNotALongOne() {
        val s = signIn()
        s.await { sendChat("hello") }
        val speaker = ChatSpeaker.get(RuntimeEnvironment.getApplication())
        val tts = shadowOf(ChatSpeaker::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(speaker) as TextToSpeech)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val reply = s.said().last()
        speaker.speak(reply)
        assertEquals(reply, tts.lastSpokenText)
        speaker.speak("word ".repeat(60))
        assertEquals(reply, tts.lastSpokenText)
    }

    companion object {
        private val stores = mutableListOf<LipiStore>()

        /** Closes the stores' sockets, so the next test's fresh cloud can shut this one down. */
        fun closeAll() { stores.forEach { it.disconnectWS() }; stores.clear() }

        /** A store signed in to the cloud stand-in, its boxes welcomed. */
        fun signIn(phone: String = "+919876543210") = signedIn(phone).also { stores += it }

        /** Runs [block] on the main thread until it ends; [watch] sees each step. */
        fun <T> LipiStore.await(watch: () -> Unit = {}, block: suspend LipiStore.() -> T): T {
            val d = CoroutineScope(Dispatchers.Main).async { block() }
            idleUntil { watch(); d.isCompleted }
            return runBlocking { d.await() }
        }
    }
}
