package com.ralnomex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 半透明玻璃卡片：圆角、浅色底与细边框。 */
internal fun Modifier.glassCard(radius: Int): Modifier = this
    .clip(RoundedCornerShape(radius.dp))
    .background(Color.White.copy(alpha = 0.06f))
    .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(radius.dp))
