/*
 * Renders a centered failure panel: an icon tinted with accent3, a bold fixed title, the caller's
 * message and one button. The button only sets errorMsg to null, and whatever observes that state
 * decides what replaces this panel.
 */
package com.ralnomex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ErrorMessageContent(msg: String, errorMsg: MutableState<String?>) {
    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Rounded.Info, null, Modifier.size(48.dp), tint = accent3)
        Spacer(Modifier.height(12.dp))
        Text("转换失败", color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The message is drawn in 70% white whatever the theme, while the title above follows the
        // theme's onSurface color.
        Text(msg, color = Color.White.copy(0.7f), fontSize = 13.sp)
        Spacer(Modifier.height(20.dp))
        // Clearing the shared error is the whole retry action; nothing is restarted from here.
        Button(onClick = { errorMsg.value = null }, colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("重试") }
    }
}
