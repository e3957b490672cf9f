package com.fennelor.homecontrol

import android.content.Context

/** The last home Wi-Fi that a box accepted, kept to prefill the next setup. */
object WifiCredsStore {
    private fun prefs(context: Context) = context.getSharedPreferences("wifi_creds", Context.MODE_PRIVATE)

    fun load(context: Context): Pair<String, String>? {
        val ssid = prefs(context).getString("ssid", null) ?: return null
        return ssid to (prefs(context).getString("pass", "") ?: "")
    }

    fun save(context: Context, ssid: String, pass: String) {
        prefs(context).edit().putString("ssid", ssid).putString("pass", pass).apply()
    }
}
