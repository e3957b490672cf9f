// Starts the stand-ins of stubs/ on loopback and points the app's settings at them.
package com.fennelor.homecontrol.standin

object StandIns {
    lateinit var cloud: CloudStandIn

    /** Each call starts a fresh cloud from the seed (so each test starts clean) and points the app at it. */
    fun start() {
        if (::cloud.isInitialized) cloud.server.shutdown()
        cloud = CloudStandIn().start()
        System.setProperty("lipi.cloud.base", cloud.base)
        System.setProperty("lipi.cloud.ws", cloud.wsUrl)
    }
}
