/*
 * Paints the logo chip: a rounded square filled with a dark diagonal gradient, a white L-shaped
 * glyph and a small accent dot, all positioned on a 512-unit grid scaled by the shorter canvas
 * side.
 */
package com.fennelor.homecontrol

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

val LipiLogoChip: DrawScope.() -> Unit = {
    // Drawing coordinates are laid out on a 512x512 grid and scaled to the canvas.
    val s = size.minDimension / 512f
    val corner = CornerRadius(96f * s, 96f * s)
    val bg = Brush.linearGradient(
        listOf(Color(0xFF1E1E26), Color(0xFF0A0B0E)),
        start = Offset(0f, 0f),
        end = Offset(size.width, size.height),
    )
    drawRoundRect(brush = bg, size = size, cornerRadius = corner)
    // "L" glyph
    val l = Path().apply {
        // Example: on a 256px canvas s is 0.5, so the top edge of the stem runs from x 80.5 to 128
        // and the 96-unit corner becomes 48px.
        moveTo(161f * s, 116f * s); lineTo(256f * s, 116f * s); lineTo(256f * s, 301f * s)
        lineTo(351f * s, 301f * s); lineTo(351f * s, 396f * s); lineTo(161f * s, 396f * s); close()
    }
    drawPath(l, Color.White)
    drawCircle(accent, 26f * s, Offset(384f * s, 140f * s))
}
