package com.fennelor.homecontrol

import org.json.JSONObject

/**
 * A Lipi board found on the local network, with its optional status JSON
 * used to show a friendly name and whether it is already claimed.
 */
data class DiscoveredBox(
    val id: String,
    val host: String,
    val port: Int,
    val status: JSONObject? = null,
) {
    val baseUrl: String get() = "http://$host:$port"

    /** A box is "claimed" once its status has a device_id greater than 0. */
    val claimed: Boolean get() = (status?.optLong("device_id", 0L) ?: 0L) > 0L
    /**
     * optString gives "" for a missing key, so absent and empty codes both become null.
     */
    val pairCode: String? get() = status?.optString("pair_code")?.ifEmpty { null }
    /**
     * A missing or empty name falls back to the discovery id.
     */
    val displayName: String get() =
        status?.optString("name")?.ifEmpty { null } ?: id
}
