// Starts the stand-ins of stubs/ on loopback and points the app's settings at them.
package com.fennelor.homecontrol.standin

object StandIns {
    lateinit var cloud: CloudStandIn
    val voice by lazy { VoiceStandIn().start() } // looks its users up in the current cloud
    /** Box stand-ins by name: Hall awaits Wi-Fi setup (the app looks for it at lipi.box.addrs), Kitchen is on the home Wi-Fi. */
    var boxes = mapOf<String, BoxStandIn>()

    /** Each call starts a fresh cloud from the seed (so each test starts clean) and points the app at it. */
    fun start() {
        if (::cloud.isInitialized) cloud.stop()
        cloud = CloudStandIn().start()
        System.setProperty("lipi.cloud.base", cloud.base)
        System.setProperty("lipi.cloud.ws", cloud.wsUrl)
        System.setProperty("lipi.voice.url", voice.url)
        VoiceStandIn.say("") // the microphone hears silence until a step says something
        boxes.values.forEach { it.server.shutdown() }
        boxes = listOf("Hall", "Kitchen").associateWith { BoxStandIn(cloud, it).start() }
        boxes.getValue("Kitchen").connect("HomeNet")
        System.setProperty("lipi.box.addrs", boxes.getValue("Hall").addr)
    }
}
