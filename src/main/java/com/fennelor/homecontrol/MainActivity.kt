package com.fennelor.homecontrol

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.fennelor.homecontrol.ui.theme.LipiTheme
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** The app's one activity: the store, the Compose root, permissions, the voice intent and the skill callback. */
class MainActivity : ComponentActivity() {
    lateinit var store: LipiStore
        private set
    private var wifiPermissionCallback: ((Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LipiStore(this)
        handleIntent(intent)
        setContent { LipiTheme { LipiRoot(this, store) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        store.reconnectIfStale()
    }

    /** Asks for the Wi-Fi permissions that provisioning lacks; [cb] hears whether all were granted. */
    fun requestWifiPermissions(cb: (Boolean) -> Unit) {
        val missing = WifiProvisioner(this).missingPermissions()
        if (missing.isEmpty()) { cb(true); return }
        wifiPermissionCallback = cb
        requestPermissions(missing.toTypedArray(), REQUEST_WIFI)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (requestCode == REQUEST_WIFI) wifiPermissionCallback?.also { wifiPermissionCallback = null }?.invoke(granted)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.action == ACTION_OPEN_VOICE && intent.getBooleanExtra("voice", false)) store.ui.voiceOpen = true
        // The skill callback, lipi://skill-callback?skill=<id>&ok=1 (or ok=0&reason=<why>): toast, fresh skills.
        intent?.data?.takeIf { it.scheme == "lipi" }?.let { u ->
            store.handleSkillCallback(u.getQueryParameter("skill").orEmpty(), u.getQueryParameter("ok") == "1", u.getQueryParameter("reason").orEmpty())
            MainScope().launch { store.loadSkills() }
        }
    }

    companion object {
        const val ACTION_OPEN_VOICE = "com.fennelor.homecontrol.OPEN_VOICE"
        private const val REQUEST_WIFI = 1
    }
}
