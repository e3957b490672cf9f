package com.fennelor.homecontrol

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ChatTab(activity: MainActivity, store: LipiStore) { Text("Chat") }
