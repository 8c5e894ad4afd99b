/*
 * Shows a preview panel driven by three caller-owned states and picks one branch: a spinner while
 * loading, the rendered bitmap once one is set, and otherwise an error line. The close button
 * clears all three states together, so nothing from one preview carries into the next.
 */
package com.ralnomex.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun HomeScreenPreviewContent(
    previewLoading: MutableState<Boolean>,
    previewBitmap: MutableState<Bitmap?>,
    previewError: MutableState<String?>,
) {
    Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("3D 结构预览", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        // Loading is checked first, so a bitmap left over from an earlier render stays hidden
        // until previewLoading turns false.
        if (previewLoading.value) {
            CircularProgressIndicator(color = accent2)
            Spacer(Modifier.height(10.dp))
            Text("渲染中…", color = Color.White.copy(0.6f), fontSize = 12.sp)
        } else if (previewBitmap.value != null) {
            // Clipping before the background keeps the faint backdrop inside the 16dp rounded
            // corners, and the image spans the full width at a fixed 360dp height.
            Image(
                bitmap = previewBitmap.value!!.asImageBitmap(),
                contentDescription = "结构 3D 预览",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(360.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White.copy(0.04f)),
            )
            Spacer(Modifier.height(8.dp))
            Text("等距视角 · 自动降采样 · 仅本地渲染", color = Color.White.copy(0.45f), fontSize = 11.sp)
        } else {
            // This branch runs when loading is false and no bitmap is set. A null previewError
            // falls back to the fixed text, which is also what shows right after closing if this
            // panel stays on screen.
            Text(previewError.value ?: "预览失败", color = Color(0xFFFF8A80), fontSize = 13.sp)
        }
        Spacer(Modifier.height(14.dp))
        TextButton(onClick = { previewLoading.value = false; previewBitmap.value = null; previewError.value = null }) { Text("关闭") }
    }
}
