package com.fennelor.homecontrol

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Plays assistant replies aloud using Android's TextToSpeech service.
 *
 * Singleton — one engine is shared across the app. The engine is bound
 * when the instance is created.
 *
 * Calling [speak] cancels whatever's currently playing. Replies longer
 * than MAX_CHARS are not spoken.
 */
class ChatSpeaker private constructor(ctx: Context) {
    private var tts: TextToSpeech? = null
    @Volatile private var ready = false

    init {
        // Init is asynchronous; speak() does nothing until this reports SUCCESS, and a failed init
        // stays silent for good.
        tts = TextToSpeech(ctx.applicationContext) { status ->
            ready = (status == TextToSpeech.SUCCESS)
            if (ready) {
                tts?.language = Locale.US
                tts?.setSpeechRate(1.05f)  // a touch faster than default
            }
        }
    }

    fun speak(text: String) {
        if (text.isBlank()) return
        if (text.length > MAX_CHARS) return  // refuse to read paragraphs aloud
        val t = tts ?: return
        if (!ready) return
        // QUEUE_FLUSH cancels anything in flight — the latest reply wins.
        t.stop()
        // nanoTime gives each utterance its own id.
        t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "homecontrol-chat-${System.nanoTime()}")
    }

    companion object {
        private const val MAX_CHARS = 280

        @Volatile private var instance: ChatSpeaker? = null

        fun get(ctx: Context): ChatSpeaker =
            instance ?: synchronized(this) {
                // Re-check under the lock so concurrent first calls build only one engine; ctx
                // passed on later calls is ignored.
                instance ?: ChatSpeaker(ctx).also { instance = it }
            }
    }
}
