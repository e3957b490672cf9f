/*
 * Shows a modal with a device's activity history, turning each logged entry into a sentence, a
 * coloured dot and a line showing who, when and from where. ActivityLogDialog keeps loading and
 * entries state, fills them from store.fetchActivity inside a LaunchedEffect, and renders a
 * spinner, an empty message or a scrolling list of ActivityRowView rows. Each row takes its
 * sentence from lineFor and its age from relativeTime. A failed fetch sets a toast on store.ui and
 * then shows the empty message.
 */
package com.fennelor.homecontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Activity (modal): who changed what on this device

@Composable
fun ActivityLogDialog(store: LipiStore, device: Device, onDismiss: () -> Unit) {
    var loading by remember { mutableStateOf(true) }
    var entries by remember { mutableStateOf<List<ActivityEntry>>(emptyList()) }

    // Keyed on device.id, so a different device id cancels the running fetch and starts a new one.
    LaunchedEffect(device.id) {
        store.fetchActivity(device.id).fold(
            onSuccess = { entries = it },
            onFailure = { store.ui.toast = Toast(it.message ?: "Couldn't load activity", true) },
        )
        // Cleared after both success and failure, so a failed load falls through to the
        // empty-state text rather than spinning forever.
        loading = false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text("Activity", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = Color.White)
                Text(device.name, color = dim, fontSize = 10.sp, letterSpacing = 2.sp)
            }
        },
        text = {
            if (loading) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = accent, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Loading…", color = dim, fontSize = 12.sp)
                }
            } else if (entries.isEmpty()) {
                Text(
                    "No activity yet. Toggle a relay and it'll show up here.",
                    color = dim, fontSize = 13.sp,
                )
            } else {
                // The 420dp height cap makes a long history scroll inside the dialog instead of
                // stretching it.
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(entries) { e -> ActivityRowView(e, device) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        containerColor = surface,
    )
}

@Composable
private fun ActivityRowView(e: ActivityEntry, d: Device) {
    // Looks up the custom name with the channel number as a string key, so channel 3 with no saved
    // name becomes "Relay 3". A null channel gives an empty string, which lineFor turns into "a
    // relay".
    val relayName = e.ch?.let { d.relayNames[it.toString()] ?: "Relay $it" } ?: ""
    val sentence = lineFor(e, relayName)
    // A set or all action is accent only when state is true; false or null state is dim. Every
    // other action is gold.
    val color = when (e.action) {
        "set", "all" -> if (e.state == true) accent else dim
        else -> editorGold // membership / rename
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(7.dp).clip(RoundedCornerShape(50)).background(color).padding(top = 4.dp)
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(sentence, color = Color.White, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            Row {
                // A null phone is shown as "system".
                Text(e.whoPhone ?: "system", color = editorGold, fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace)
                Text(" · ", color = dim, fontSize = 10.sp)
                Text(relativeTime(e.whenIso), color = dim, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                // The source tag only appears for entries that did not come from the app, and it
                // is uppercased.
                if (e.source != "app") {
                    Text(" · ", color = dim, fontSize = 10.sp)
                    Text(e.source.uppercase(), color = dim, fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
                }
            }
        }
    }
}

/**
 * An unknown action code is shown as raw text. A null state reads as off.
 */
fun lineFor(e: ActivityEntry, relayName: String): String = when (e.action) {
    "set" -> "${if (e.state == true) "turned on " else "turned off "}${relayName.ifBlank { "a relay" }}"
    "all" -> if (e.state == true) "turned ALL relays on" else "turned ALL relays off"
    "rename_relay" -> "renamed a relay"
    "rename_device" -> "renamed the box"
    "member_added" -> "added a member"
    "member_removed" -> "removed a member"
    else -> e.action
}

/**
 * Each unit is whole and truncated, so 5400 seconds gives 5400 / 3600 = 1 and shows "1h ago".
 * Anything under a minute, including a timestamp slightly in the future, shows at least "1s ago".
 * If the ISO string does not parse, it is returned unchanged.
 */
fun relativeTime(iso: String): String {
    return try {
        val secs = java.time.Duration.between(java.time.Instant.parse(iso), java.time.Instant.now()).toSeconds()
        when {
            secs < 60 -> "${maxOf(1L, secs)}s ago"
            secs < 3600 -> "${secs / 60}m ago"
            secs < 86400 -> "${secs / 3600}h ago"
            else -> "${secs / 86400}d ago"
        }
    } catch (_: Throwable) { iso }
}
