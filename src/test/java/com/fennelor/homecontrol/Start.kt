package com.fennelor.homecontrol

import com.fennelor.homecontrol.standin.StandIns
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (not part of the default test run): MainActivity with the stand-ins of stubs/ up,
 * playing the steps file named by -Dsteps, printing the screen's texts after each step.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() = AppHost.run {
        println("== start\n" + texts().joinToString("\n"))
        val steps = System.getProperty("steps").orEmpty()
        if (steps.isBlank()) { shot("start"); return@run }
        File(steps).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            step(line, events)
            println("== $line\n" + texts().joinToString("\n"))
        }
    }

    private val events = mapOf<String, AppHost.(String) -> Unit>(
        "grant" to { answerWifi(true) },
        "deny" to { answerWifi(false) },
        "scan" to { scanFinds(it.substringBefore(' '), it.substringAfter(' ').toInt()) },
        "join" to { answerJoin(it == "ok") },
        "announce" to { announce(StandIns.boxes.getValue(it)) },
    )
}
