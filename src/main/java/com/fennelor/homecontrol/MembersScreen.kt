package com.fennelor.homecontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** A box's members (`ui.membersFor`): who has which relays, invite by phone, remove. */
@Composable
fun MembersScreen(activity: MainActivity, store: LipiStore) {
    val ui = store.ui
    val deviceId = ui.membersFor
    val device = ui.devices.firstOrNull { it.id == deviceId }
    val coroutineScope = rememberCoroutineScope()
    val scope: (suspend () -> Unit) -> Unit = { block -> coroutineScope.launch { block() } }
    val invCountry = remember { mutableStateOf(Countries.defaultFor(activity)) }
    val invNational = remember { mutableStateOf("") }
    val invRelays = remember { mutableStateOf(setOf<Int>()) }
    val inviteShareLink = remember { mutableStateOf<String?>(null) }
    val relayName = { ch: Int -> device?.relayNames?.get("$ch")?.takeIf { it.isNotBlank() } ?: "Relay $ch" }
    LaunchedEffect(deviceId) {
        store.loadMembers(deviceId).onFailure { ui.toast = Toast(it.message ?: "Couldn't load members", true) }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { ui.screen = Screen.Home }) { Text("Back", color = accent) }
            Text("${device?.name ?: "Box"} · members", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Text("Share this box", color = dim)
        CountryPicker(invCountry.value, MembersInviteCountryChange(invCountry))
        val onNational = MembersInviteNationalChange(invNational)
        OutlinedTextField(invNational.value, { onNational(it.filter(Char::isDigit)) }, label = { Text("Phone number") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        val onRelays = MembersInviteRelaysChange(invRelays)
        for (ch in 1..(device?.relayCount ?: 0)) {
            val on = ch in invRelays.value
            Row(
                Modifier.fillMaxWidth().toggleable(on) { onRelays(if (it) invRelays.value + ch else invRelays.value - ch) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(on, null, colors = CheckboxDefaults.colors(checkedColor = accent))
                Text(relayName(ch))
            }
        }
        Button(
            onClick = MembersInviteAction(scope, device, ui, store, deviceId, invCountry, invNational, invRelays, inviteShareLink),
            enabled = invNational.value.isNotEmpty(), modifier = Modifier.fillMaxWidth(),
        ) { Text("Invite") }
        inviteShareLink.value?.let { link ->
            Text("WhatsApp couldn't reach them; send them this link: $link", color = editorGold, fontSize = 13.sp)
            OutlinedButton(onClick = OpenShareLinkAction(activity, link), modifier = Modifier.fillMaxWidth()) { Text("Open share link") }
        }
        Text("Members", color = dim)
        ui.members.forEach { m ->
            Row(
                Modifier.fillMaxWidth().background(surface, RoundedCornerShape(10.dp)).padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
                    Text(m.phone)
                    val relays = (1..(device?.relayCount ?: 0)).filter { (m.aclMask shr (it - 1)) and 1L == 1L }
                    Text("${m.role} · " + if (relays.isEmpty()) "no relays" else relays.joinToString(", ") { relayName(it) },
                        color = dim, fontSize = 13.sp)
                }
                if (m.role != "owner") TextButton(onClick = MembersRemoveMemberAction(scope, store, deviceId, m)) { Text("Remove") }
            }
        }
    }
}
