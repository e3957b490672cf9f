package com.fennelor.homecontrol

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun AddScreen(activity: MainActivity, store: LipiStore) { Text("Add a box") }
