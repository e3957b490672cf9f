package com.fennelor.homecontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** The app's root: the screen that `ui.screen` names, the music bar, the busy overlay, voice mode, the toast. */
@Composable
fun LipiRoot(activity: MainActivity, store: LipiStore) {
    val ui = store.ui
    // The chat's music_play sets ui.music: play it; music_stop clears it: stop. MusicService.play
    // sets the same track again, which snapshotFlow does not emit twice.
    LaunchedEffect(Unit) { snapshotFlow { ui.music }.collect { t -> if (t != null) activity.music.play(t) else activity.music.stop() } }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { Box {
        // The music bar, while a track is loaded, sits under the screen.
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                when (ui.screen) {
                    Screen.Auth -> AuthScreen(activity, store)
                    Screen.Otp -> OtpScreen(store)
                    Screen.Home -> HomeScreen(activity, store)
                    Screen.Add -> AddScreen(activity, store)
                    Screen.Members -> MembersScreen(activity, store)
                }
            }
            MusicBar(activity, store)
        }
        if (ui.busy) {
            Box(
                Modifier.fillMaxSize().background(Color(0x99000000)).pointerInput(Unit, ConsumePointerEvents()),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = accent) }
        }
        if (ui.voiceOpen) VoicePanel(activity, store)
        ui.toast?.let { t ->
            LaunchedEffect(t) { delay(3500); if (ui.toast == t) ui.toast = null }
            Text(
                t.text,
                color = if (t.isError) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.onPrimary,
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp).fillMaxWidth()
                    .background(
                        if (t.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                        RoundedCornerShape(10.dp),
                    ).padding(12.dp),
            )
        }
    } }
}
