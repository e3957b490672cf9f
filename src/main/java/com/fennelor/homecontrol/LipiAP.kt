/*
 * Immutable holder pairing a network ssid with an integer rssi.
 */
package com.fennelor.homecontrol

data class LipiAP(val ssid: String, val rssi: Int)
