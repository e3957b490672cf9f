/*
 * Holds the app's screen, device, member, chat, skill and music state as Compose snapshot state,
 * so any composable that reads a property recomposes when it is written. MusicService writes the
 * music fields from player events and from its own calls.
 */
package com.fennelor.homecontrol

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable UI state for the app. */
class LipiUi {
    var screen           by mutableStateOf<Screen>(Screen.Auth)
    var homeTab          by mutableStateOf(HomeTab.Devices)
    var phone            by mutableStateOf("")
    var devices          by mutableStateOf<List<Device>>(emptyList())
    var members          by mutableStateOf<List<Member>>(emptyList())
    var membersFor       by mutableStateOf(0L)
    var toast            by mutableStateOf<Toast?>(null)
    var busy             by mutableStateOf(false)
    var conn             by mutableStateOf(ConnStatus.Offline)
    var chatMessages     by mutableStateOf<List<ChatMessage>>(emptyList())
    var chatBusy         by mutableStateOf(false)
    var chatTyping       by mutableStateOf(false)
    var chatLiveStatus   by mutableStateOf<String?>(null)
    var voiceOpen        by mutableStateOf(false)
    var skills           by mutableStateOf<List<Skill>>(emptyList())
    var skillsLoading    by mutableStateOf(false)
    /**
     * Set by MusicService.play before it checks the connection, so the player can show a track
     * still waiting to load; stop and release reset it to null along with musicPlaying.
     */
    var music            by mutableStateOf<MusicTrack?>(null)
    var musicPlaying     by mutableStateOf(false)
    var musicEnabled     by mutableStateOf(false)
    var currentThreadId  by mutableStateOf(0L)
    var chatThreads      by mutableStateOf<List<ChatThreadRow>>(emptyList())
    var chatThreadsLoading by mutableStateOf(false)
}
