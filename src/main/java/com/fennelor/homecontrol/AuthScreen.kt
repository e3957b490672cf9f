package com.fennelor.homecontrol

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Sign in, first step: country and number, then a code is sent. */
@Composable
fun AuthScreen(activity: MainActivity, store: LipiStore) {
    var country by remember { mutableStateOf(Countries.defaultFor(activity)) }
    var number by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    AuthColumn("Sign in with your phone") {
        CountryPicker(country) { country = it }
        OutlinedTextField(number, { number = it.filter(Char::isDigit) }, label = { Text("Phone number") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            scope.launch {
                store.sendOTP(country.dialWithPlus + number)
                    .onSuccess { store.ui.screen = Screen.Otp }
                    .onFailure { store.ui.toast = Toast(it.message ?: "Couldn't send the code", true) }
            }
        }, enabled = number.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Text("Send code") }
    }
}

/** Sign in, second step: the code that was sent. */
@Composable
fun OtpScreen(store: LipiStore) {
    var code by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    AuthColumn("Enter the code sent to ${store.ui.phone}") {
        OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, label = { Text("Code") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            scope.launch { store.verifyOTP(code).onFailure { store.ui.toast = Toast(it.message ?: "Wrong code", true) } }
        }, enabled = code.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Text("Verify") }
        TextButton(onClick = { store.ui.screen = Screen.Auth }) { Text("Back") }
    }
}

@Composable
private fun AuthColumn(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Canvas(Modifier.size(88.dp), onDraw = LipiLogoChip)
        Text("Lipi", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(title, color = dim)
        content()
    }
}

/** A country button over `Countries.all`: flag, name and dial code. */
@Composable
fun CountryPicker(selected: Country, onPick: (Country) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text("${selected.flag} ${selected.name} ${selected.dialWithPlus}")
        }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            Countries.all.forEach { c ->
                DropdownMenuItem(text = { Text("${c.flag} ${c.name} ${c.dialWithPlus}") },
                    onClick = { onPick(c); open = false })
            }
        }
    }
}
