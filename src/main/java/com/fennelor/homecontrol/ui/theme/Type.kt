package com.fennelor.homecontrol.ui.theme

import androidx.compose.material3.Typography

val Typography = Typography()
