package com.fennelor.homecontrol

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The chat threads: a row a thread; tap opens it in the Chat tab, Delete removes it. */
@Composable
fun HistoryTab(activity: MainActivity, store: LipiStore) {
    val ui = store.ui
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { store.loadChatThreads() }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        if (ui.chatThreadsLoading && ui.chatThreads.isEmpty()) CircularProgressIndicator(color = accent)
        else if (ui.chatThreads.isEmpty()) Text("No chats yet.", color = dim)
        LazyColumn {
            items(ui.chatThreads, key = { it.id }) { t ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        scope.launch { store.openChatThread(t.id); ui.homeTab = HomeTab.Chat }
                    }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(t.title.ifBlank { "Untitled" }, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            color = if (t.id == ui.currentThreadId) accent else Color.Unspecified)
                        Text(relativeTime(t.updatedAt), color = dim, fontSize = 12.sp)
                    }
                    TextButton(onClick = { scope.launch { store.deleteChatThread(t.id) } }) { Text("Delete") }
                }
                HorizontalDivider(color = surface)
            }
        }
    }
}
