package com.fennelor.homecontrol

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.service.quicksettings.IQSService
import android.view.KeyEvent
import com.fennelor.homecontrol.standin.StandIns
import com.fennelor.homecontrol.standin.VoiceStandIn
import com.fennelor.homecontrol.standin.assistant
import java.io.File
import java.net.URL
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The start (not part of the default test run): MainActivity with the stand-ins of stubs/ up,
 * playing the steps file named by -Dsteps, printing the screen's texts after each step.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /** The stand-ins are up before MainActivity is built. */
    @Before
    fun standIns() = StandIns.start()

    @Test
    fun start() = AppHost.run {
        println("== start\n" + texts().joinToString("\n"))
        val steps = System.getProperty("steps").orEmpty()
        if (steps.isBlank()) { shot("start"); return@run }
        File(steps).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            // The code screen opens once the stand-in has "sent" the code that {otp} stands for.
            if ("{otp}" in line) waitUntil { store.ui.screen == Screen.Otp }
            step(line.replace("{otp}", StandIns.cloud.lastCode.orEmpty()), events)
            println("== $line\n" + texts().joinToString("\n"))
            opened()
            spoken()
        }
    }

    val events = mapOf<String, AppHost.(String) -> Unit>(
        // `open <uri>`: the browser hands a URI (the skill callback) to the running MainActivity.
        "open" to { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it))) },
        // `browse`: the browser loads the consent page the cloud handed out last, and is sent back to the app.
        "browse" to {
            val page = URL(StandIns.cloud.assistant.lastAuthorize).readText().also { p -> println("browser: $p") }
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(Regex("url=([^\"]+)").find(page)!!.groupValues[1])))
        },
        // The Quick Settings tile, bound as System UI binds it, shown and tapped; the activity it starts is delivered.
        "tile" to {
            var started: PendingIntent? = null
            val qs = object : IQSService.Default() { override fun startActivity(token: IBinder?, pi: PendingIntent?) { started = pi } }
            val bind = Intent().putExtras(Bundle().apply { putBinder("service", Binder().apply { attachInterface(qs, "android.service.quicksettings.IQSService") }) })
            val tile = Robolectric.buildService(HeyLipiTileService::class.java, bind).create().bind().get()
            tile.onStartListening()
            println("tile: ${tile.qsTile.label} (${tile.qsTile.subtitle}), state ${tile.qsTile.state}")
            tile.onClick()
            controller.newIntent(shadowOf(started).savedIntent)
        },
        // A headset key (KeyEvent's KEYCODE_ name, e.g. headsethook) pressed and released; the activity it starts is delivered.
        "headset" to { key ->
            val code = KeyEvent::class.java.getField("KEYCODE_" + key.uppercase()).getInt(null)
            shadowOf(activity.application).clearNextStartedActivities()
            for (a in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.sendBroadcast(
                Intent(Intent.ACTION_MEDIA_BUTTON).setClass(activity, HeyLipiMediaButtonReceiver::class.java).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(a, code)))
            idle()
            shadowOf(activity.application).nextStartedActivity?.let { controller.newIntent(it) }
        },
        // What the microphone hears in the next voice turn.
        "say" to { VoiceStandIn.say(it) },
        // The answer to the microphone permission request (allow or deny).
        "mic" to { answerPermission(it == "allow") },
        "grant" to { answerPermission(true) },
        "deny" to { answerPermission(false) },
        "scan" to { scanFinds(it.substringBefore(' '), it.substringAfter(' ').toInt()) },
        "join" to { answerJoin(it == "ok") },
        "announce" to { announce(StandIns.boxes.getValue(it)) },
    )
}

private var spokenSoFar = 0

/** Prints what the app gave the text-to-speech engine since the last step, as the phone would read it aloud. */
private fun spoken() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()
    .drop(spokenSoFar).forEach { spokenSoFar++; println("spoken: $it") }

/** Prints the links the app opened (ACTION_VIEW activities Robolectric recorded), as the phone would open them. */
private fun AppHost.opened() = generateSequence { org.robolectric.Shadows.shadowOf(activity.application).nextStartedActivity }
    .filter { it.action == android.content.Intent.ACTION_VIEW }.forEach { println("opened: ${it.data}") }
