package com.fennelor.homecontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennelor.homecontrol.VoiceClient.State

/** Voice mode, over the whole app while `ui.voiceOpen`: the mic starts and stops a turn, Close cancels it. */
@Composable
fun VoicePanel(activity: MainActivity, store: LipiStore) {
    val v = activity.voice
    // Touches that miss the panel's buttons don't reach the app beneath.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).pointerInput(Unit, ConsumePointerEvents()))
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Talk to Lipi", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(when (v.state) {
            State.IDLE -> "Tap the mic and speak"
            State.LISTENING -> "Listening…"
            State.THINKING -> "Thinking…"
            State.SPEAKING -> "Speaking…"
            State.ERROR -> "Voice mode stopped"
        }, color = accent)
        if (v.heard.isNotEmpty()) Text("You: ${v.heard}", color = if (v.heardFinal) MaterialTheme.colorScheme.onBackground else dim, textAlign = TextAlign.Center)
        if (v.spoken.isNotEmpty()) Text("Lipi: ${v.spoken}", textAlign = TextAlign.Center)
        if (v.fired > 0) Text("${v.fired} ${if (v.fired == 1) "relay" else "relays"} switched", color = dim)
        v.errorText?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
        val listening = v.state == State.LISTENING
        Button(
            onClick = {
                if (listening) v.stop()
                else activity.requestMicPermission { ok -> if (ok) v.start() else store.ui.toast = Toast("Microphone permission denied.", true) }
            },
            enabled = listening || v.state == State.IDLE || v.state == State.ERROR,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = if (listening) MaterialTheme.colorScheme.error else accent),
            modifier = Modifier.size(112.dp),
        ) { Text(if (listening) "Stop" else "Speak", fontWeight = FontWeight.Bold) }
        TextButton(onClick = { v.cancel(); store.ui.voiceOpen = false }) { Text("Close") }
    }
}

/** The Chat tab's way into voice mode. */
@Composable
fun VoiceMicButton(store: LipiStore) {
    TextButton(onClick = { store.ui.voiceOpen = true }) { Text("Voice", color = accent) }
}
