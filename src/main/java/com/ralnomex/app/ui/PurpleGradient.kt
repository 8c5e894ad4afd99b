/*
 * Shared linear brush that blends accent into accent3 along the drawn area's diagonal.
 */
package com.ralnomex.app.ui

import androidx.compose.ui.graphics.Brush

internal val purpleGradient = Brush.linearGradient(listOf(accent, accent3))
