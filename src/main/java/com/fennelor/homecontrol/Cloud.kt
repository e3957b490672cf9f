package com.fennelor.homecontrol

/** Cloud endpoints the app talks to. */
object Cloud {
    /**
     * No trailing slash; WS_URL sits on the same host.
     */
    const val API_BASE = "https://homecontrol.example"
    const val WS_URL = "wss://homecontrol.example/ws/client"
}
