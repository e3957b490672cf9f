package com.fennelor.homecontrol

import android.net.wifi.WifiManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

/** The host's part: MainActivity under Robolectric, its Compose content rendered, steps played. */
@OptIn(ExperimentalTestApi::class)
class AppHost(val ui: SkikoComposeUiTest, val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val store: LipiStore get() = activity.store

    private var engine: TextToSpeech? = null

    /** Runs the main looper's posted work and Compose until both are quiet. */
    fun idle() {
        repeat(3) { shadowOf(Looper.getMainLooper()).idle(); ui.waitForIdle(); engineBound() }
    }

    /** As a phone's engine does once bound, the text-to-speech engine (Robolectric's shadow) reports that it is ready. */
    private fun engineBound() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== engine }
        ?.let { engine = it; shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }

    /** Idles until [cond] holds (background calls finish on their own threads meanwhile; the Compose
     *  clock keeps pace, so delays in the screens' coroutines run out as on a phone). */
    fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20); ui.mainClock.advanceTimeBy(20)
        }
    }

    fun waitFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(20); ui.mainClock.advanceTimeBy(20) }
    }

    private fun nodes(): List<SemanticsNode> = ui.onAllNodes(isRoot(), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { root -> generateSequence(listOf(root)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten() }

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }.filter { it.isNotBlank() }

    fun shows(text: String) = texts().any { it.contains(text) }

    /** Taps the node whose whole text is [text], else the first that contains it, brought into view first as a finger would. */
    fun tap(text: String) {
        waitUntil { shows(text) }
        val whole = ui.onAllNodes(hasText(text))
        val node = (if (whole.fetchSemanticsNodes().isNotEmpty()) whole else ui.onAllNodes(hasText(text, substring = true))).onFirst()
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
        idle()
    }

    fun type(label: String, text: String) {
        waitUntil { shows(label) }
        val field = ui.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst()
        field.performTextClearance()
        field.performTextInput(text)
        idle()
    }

    fun shot(name: String) {
        idle()
        val dir = File(System.getProperty("shots") ?: "target/shots").apply { mkdirs() }
        val file = File(dir, "$name.png")
        ImageIO.write(ui.captureToImage().toAwtImage(), "png", file)
        println("shot: $file")
    }

    /** Plays one steps-file line; the host's events of later jobs are in [Start.events]. */
    fun step(line: String, events: Map<String, AppHost.(String) -> Unit> = emptyMap()) {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (verb) {
            "tap" -> tap(rest)
            "type" -> type(rest.substringBefore('=').trim(), rest.substringAfter('=').trim())
            "wait" -> waitFor(rest.toLong())
            "shot" -> shot(rest)
            else -> (events[verb] ?: error("unknown step: $line"))(rest)
        }
        idle()
    }

    companion object {
        /** Builds MainActivity as the platform starts it and renders its content phone-sized. */
        fun run(block: AppHost.() -> Unit) = runSkikoComposeUiTest(Size(412f, 870f), Density(1f)) {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            // As on a phone, a Wi-Fi scan finds nothing until the steps say so (`scan`).
            shadowOf(controller.get().getSystemService(WifiManager::class.java)).setScanResults(emptyList())
            setContent { controller.get().content!!() }
            AppHost(this, controller).apply { idle() }.block()
        }
    }
}
