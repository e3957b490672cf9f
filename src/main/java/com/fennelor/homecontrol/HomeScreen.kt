package com.fennelor.homecontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Signed in: the connection status, the open tab, and the tab bar over [HomeTab]. */
@Composable
fun HomeScreen(activity: MainActivity, store: LipiStore) {
    val ui = store.ui
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Lipi", fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            val (label, color) = when (ui.conn) {
                ConnStatus.Connected -> "Connected" to accent
                ConnStatus.Connecting -> "Connecting…" to editorGold
                ConnStatus.Offline -> "Offline" to dim
            }
            Box(Modifier.size(8.dp).background(color, CircleShape))
            Spacer(Modifier.width(6.dp))
            Text(label, color = color, fontSize = 12.sp)
        }
        Box(Modifier.weight(1f)) {
            when (ui.homeTab) {
                HomeTab.Devices -> DevicesTab(activity, store)
                HomeTab.Chat -> ChatTab(activity, store)
                HomeTab.History -> HistoryTab(activity, store)
                HomeTab.Account -> AccountTab(activity, store)
            }
        }
        TabRow(ui.homeTab.ordinal, containerColor = surface, contentColor = accent) {
            HomeTab.entries.forEach { t ->
                Tab(ui.homeTab == t, onClick = { ui.homeTab = t }, text = { Text(t.name) }, unselectedContentColor = dim)
            }
        }
    }
}
