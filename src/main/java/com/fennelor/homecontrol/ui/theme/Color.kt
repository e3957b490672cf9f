/*
 * Defines the app's dark palette as fixed ARGB colors, which the Material color scheme maps onto
 * theme roles.
 */
package com.fennelor.homecontrol.ui.theme

import androidx.compose.ui.graphics.Color

val Background = Color(0xFF0A0B0E)
val Panel = Color(0xFF161820)
/**
 * Alpha 0x0F makes this white roughly 6 percent opaque, a faint outline over dark panels.
 */
val Border = Color(0x0FFFFFFF)
val Surface = Color(0xFF1E2028)
val TextPrimary = Color(0xFFE8E4D6)
val TextDim = Color(0xFF74707A)
val AccentYellow = Color(0xFFEAFF2F)
val AccentRed = Color(0xFFFF6A6A)
val OffColor = Color(0xFF3A2020)
val OffDim = Color(0xFF5C2323)
val Warn = Color(0xFFFFAE6E)
