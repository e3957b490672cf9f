package com.fennelor.homecontrol

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun HomeScreen(activity: MainActivity, store: LipiStore) { Text("Home") }
