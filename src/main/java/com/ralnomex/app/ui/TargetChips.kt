/*
 * Produces the content of a flow row with one clickable chip per target format name. The chip
 * whose name equals targetFormat is highlighted. The selection is not stored here: a tap only
 * reports the chip's name through onTarget, and the highlight moves only when the caller passes
 * the new targetFormat back in.
 */
package com.ralnomex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * targetFormat is matched by exact string equality. If it matches no entry, no chip is
 * highlighted, and duplicate names in targets highlight together.
 */
internal fun targetChips(
    targets: List<String>,
    targetFormat: String,
    onTarget: (String) -> Unit
): @Composable FlowRowScope.() -> Unit {
    return {
        targets.forEach { fmt ->
            val selected = targetFormat == fmt
            // Modifier order matters here. clip comes before background so the gradient is cut to
            // the rounded shape, and clickable comes before padding so the whole padded chip takes
            // taps, not just the text.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (selected) Brush.linearGradient(listOf(accent.copy(alpha = 0.5f), accent2.copy(alpha = 0.4f)))
                        else          Brush.linearGradient(listOf(Color.White.copy(alpha = 0.05f), Color.White.copy(alpha = 0.05f)))
                    )
                    .border(1.dp, if (selected) accent else Color.White.copy(alpha = 0.14f), RoundedCornerShape(12.dp))
                    .clickable { onTarget(fmt) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // Unselected text drops to 60% alpha and normal weight, so the selection shows in
                // the text as well as in the border and fill.
                Text(
                    fmt,
                    color      = if (selected) Color.White else Color.White.copy(alpha = 0.6f),
                    fontSize   = 12.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}
