/*
 * Builds one fixed dark Material 3 color scheme from the shared palette and supplies it to any
 * composable content wrapped in the theme.
 */
package com.ralnomex.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 标准色板,各业务文件从这里 import
val accent   = Color(0xFF8B7BFF)
val accent2  = Color(0xFF5EE7DF)
val accent3  = Color(0xFFF471B5)
/**
 * BgDeep also serves as the scheme's background color.
 */
val BgDeep   = Color(0xFF0F0C29)
val BgMid    = Color(0xFF302B63)
val BgLight  = Color(0xFF24243E)

// 暗色主题
private val DarkColors = darkColorScheme(
    primary = accent,
    onPrimary = Color.White,
    secondary = accent2,
    onSecondary = Color.White,
    tertiary = accent3,
    background = BgDeep,
    onBackground = Color(0xFFF4F4FF),
    surface = Color(0x1AFFFFFF),
    onSurface = Color(0xFFF4F4FF),
    surfaceVariant = Color(0x14FFFFFF),
)

@Composable
fun RalnoMexTheme(content: @Composable () -> Unit) {
    // Always applies the dark scheme with no light-mode branch, so wrapped content reads these
    // colors through MaterialTheme.
    MaterialTheme(colorScheme = DarkColors, content = content)
}
