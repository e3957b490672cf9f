package com.fennelor.homecontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Account: the signed-in phone, adding a box, the skills, signing out. */
@Composable
fun AccountTab(activity: MainActivity, store: LipiStore) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Signed in as", color = dim, fontSize = 12.sp)
        Text(store.ui.phone, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Button(onClick = AccountTabAddClick(store.ui), modifier = Modifier.fillMaxWidth()) { Text("Add a box") }
        SkillsSection(activity, store)
        OutlinedButton(onClick = { store.signOut() }, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
    }
}
