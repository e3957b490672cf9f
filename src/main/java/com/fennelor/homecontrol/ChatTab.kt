package com.fennelor.homecontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The assistant chat: the messages, the typing indicator, an input with Send, and New chat. */
@Composable
fun ChatTab(activity: MainActivity, store: LipiStore) {
    val ui = store.ui
    var text by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Bound now: the engine is ready by the time the first reply finishes.
    val speaker = remember { ChatSpeaker.get(activity) }
    val list = rememberLazyListState()
    LaunchedEffect(ui.chatMessages.size, ui.chatTyping) { if (ui.chatMessages.isNotEmpty()) list.animateScrollToItem(ui.chatMessages.size) }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = { store.newChatThread() }) { Text("New chat") }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (ui.chatMessages.isEmpty()) item {
                Text("Ask what's on, switch a relay (\"turn on the lamp\"), or play a song.", color = dim)
            }
            items(ui.chatMessages) { m -> Bubble(m) }
            if (ui.chatTyping) item { Text("Lipi is typing…", color = dim, fontStyle = FontStyle.Italic) }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, label = { Text("Message") }, modifier = Modifier.weight(1f))
            Button(onClick = {
                val msg = text; text = ""
                scope.launch {
                    store.sendChat(msg)
                    // The reply has finished: read it aloud.
                    ui.chatMessages.lastOrNull()?.takeIf { it.role == ChatRole.Assistant && !it.error }?.let { speaker.speak(it.content) }
                }
            }, enabled = text.isNotBlank() && !ui.chatBusy, modifier = Modifier.padding(start = 8.dp)) { Text("Send") }
        }
    }
}

/** One message: the user's on the right, the assistant's on the left; errors in the error colour. */
@Composable
private fun Bubble(m: ChatMessage) {
    val user = m.role == ChatRole.User
    val colors = MaterialTheme.colorScheme
    Box(Modifier.fillMaxWidth(), contentAlignment = if (user) Alignment.CenterEnd else Alignment.CenterStart) {
        Text(
            if (m.streaming) m.content + " ▍" else m.content,
            color = when { m.error -> colors.onError; user -> colors.onPrimary; m.typing -> dim; else -> colors.onSurface },
            fontStyle = if (m.typing) FontStyle.Italic else FontStyle.Normal,
            modifier = Modifier.widthIn(max = 300.dp)
                .background(if (m.error) colors.error else if (user) accent else surface, RoundedCornerShape(14.dp))
                .padding(12.dp, 8.dp),
        )
    }
}
