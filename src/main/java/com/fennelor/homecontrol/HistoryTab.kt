package com.fennelor.homecontrol

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun HistoryTab(activity: MainActivity, store: LipiStore) { Text("History") }
