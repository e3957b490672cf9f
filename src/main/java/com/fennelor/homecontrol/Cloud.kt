package com.fennelor.homecontrol

/** Cloud endpoints the app talks to. */
object Cloud {
    /**
     * No trailing slash; WS_URL sits on the same host. A system property (unset on a phone)
     * points both elsewhere.
     */
    val API_BASE get() = System.getProperty("lipi.cloud.base") ?: "https://homecontrol.example"
    val WS_URL get() = System.getProperty("lipi.cloud.ws") ?: "wss://homecontrol.example/ws/client"
}
