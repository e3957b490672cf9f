/*
 * Wraps composable content in a Material 3 theme whose colors come from one fixed dark scheme
 * mapped from the palette; no light or dynamic scheme is ever chosen.
 */
package com.fennelor.homecontrol.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not listed here keep the defaults of darkColorScheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = AccentYellow,
    onPrimary = Background,
    secondary = AccentRed,
    onSecondary = TextPrimary,
    background = Background,
    onBackground = TextPrimary,
    surface = Panel,
    onSurface = TextPrimary,
    surfaceVariant = Surface,
    outline = Border
)

@Composable
fun LipiTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
