/*
 * Builds the content for a preview button's row. Depending on a shared loading flag, it shows
 * either a small spinner with a rendering label or an eye icon with a 3D preview label.
 */
package com.ralnomex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Returns a lambda instead of emitting UI directly. The flag is read inside the lambda, so the row
 * recomposes when the MutableState changes, for example the previewLoading that loadPreview
 * toggles.
 */
internal fun previewButtonContent(previewLoading: MutableState<Boolean>): @Composable RowScope.() -> Unit {
    return {
        if (previewLoading.value) {
            CircularProgressIndicator(
                modifier    = Modifier.size(16.dp),
                color       = accent2,
                strokeWidth = 2.dp
            )
            // Both branches use the same 8.dp spacer, so the label stays the same distance from
            // the 16–17.dp leading element whether loading or idle.
            Spacer(Modifier.width(8.dp))
            Text("渲染中…", fontSize = 13.sp)
        } else {
            // A null content description marks the icon as decorative, so the text next to it
            // labels the button for accessibility.
            Icon(Icons.Rounded.Visibility, null,
                modifier = Modifier.size(17.dp), tint = accent2)
            Spacer(Modifier.width(8.dp))
            Text("3D 预览", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
