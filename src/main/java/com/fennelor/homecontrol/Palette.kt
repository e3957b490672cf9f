package com.fennelor.homecontrol

import com.fennelor.homecontrol.ui.theme.AccentYellow
import com.fennelor.homecontrol.ui.theme.Surface
import com.fennelor.homecontrol.ui.theme.TextDim
import com.fennelor.homecontrol.ui.theme.Warn

// The theme's colours under the names the screens use.
val accent = AccentYellow
val dim = TextDim
val surface = Surface
val editorGold = Warn
