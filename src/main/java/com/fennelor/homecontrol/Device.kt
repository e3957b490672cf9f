package com.fennelor.homecontrol

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Data model shared by the app tabs. */
data class Device(
    val id: Long,
    val mac: String,
    val name: String,
    val relayCount: Int,
    val relayNames: Map<String, String>,
    val aclMask: Long,
    val role: String,
    var online: Boolean,
    var states: List<Boolean>,
    // Only set when the box is offline; both fields are nullable.
    var offlineSince: String? = null,   // ISO timestamp of when the box was last alive
    var offlineHint: String? = null,    // custom offline message
    var wifiSsid: String? = null
) {
    // Bit (ch - 1) of the ACL mask grants access to channel ch.
    fun allowed(ch: Int) = ((aclMask shr (ch - 1)) and 1L) == 1L

    /** A short hint for why this board might be down.
     *  Returns null when the board is online. */
    fun offlineDiag(): String? {
        if (online) return null
        // A custom hint replaces the default text entirely.
        var text = offlineHint
            ?: "The box hasn't reached the server — it likely lost power or WiFi. Power-cycle the box and check the router."
        // runCatching drops a malformed or zone-less timestamp, so the hint is still returned,
        // just without the "Last alive" line.
        offlineSince?.let { iso ->
            runCatching {
                val t = OffsetDateTime.parse(iso)
                val fmt = DateTimeFormatter.ofPattern("EEE h:mm a")
                // Shown in the phone's zone, e.g. "2024-05-07T13:05:00Z" in UTC+2 becomes "Tue
                // 3:05 PM".
                text += "\nLast alive ${t.atZoneSameInstant(ZoneId.systemDefault()).format(fmt)}."
            }
        }
        return text
    }
}
