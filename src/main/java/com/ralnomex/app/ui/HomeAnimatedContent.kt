/*
 * Renders the summary of the chosen files: up to three name rows, a count of any others and, once
 * structureInfo holds a value, a card of six structure figures with a preview button. All state
 * comes in from the caller as MutableState. This code reads structureInfo and previewLoading and
 * hands the three preview states to loadPreview. Changes to those values recompose the view: a
 * non-null structureInfo shows the card, and previewLoading drives the button. The preview
 * coroutine runs in the scope the caller supplies, so its lifetime is set by the caller.
 */
package com.ralnomex.app.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FileOpen
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnomex.app.convert.StructureInfo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As an extension on AnimatedVisibilityScope, this can only be called from inside an
 * AnimatedVisibility content block.
 */
@Composable
internal fun AnimatedVisibilityScope.HomeAnimatedContent(
    files: List<File>,
    structureInfo: MutableState<StructureInfo?>,
    scope: CoroutineScope,
    previewLoading: MutableState<Boolean>,
    previewError: MutableState<String?>,
    previewBitmap: MutableState<Bitmap?>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── 文件列表 ──
        files.take(3).forEach { f ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .glassCard(14)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A null content description marks the icon as decorative, so accessibility
                // services skip it and read only the file name.
                Icon(Icons.Rounded.FileOpen, null, Modifier.size(18.dp), tint = accent2)
                Spacer(Modifier.width(10.dp))
                // maxLines = 1 keeps a long file name on one line, so every row has the same
                // height.
                Text(f.name, color = Color.White.copy(.85f), fontSize = 13.sp, maxLines = 1)
            }
        }
        // This check pairs with take(3). With 5 files, three rows are drawn and this line reports
        // the other 2. With 3 files or fewer it draws nothing.
        if (files.size > 3) {
            Text("+${files.size - 3} 个文件…",
                Modifier.padding(start = 14.dp, top = 4.dp),
                color = Color.White.copy(.5f), fontSize = 12.sp)
        }

        // ── 文件信息卡片 ──
        structureInfo.value?.let { info ->
            Spacer(Modifier.height(10.dp))
            // The card appears only while structureInfo is non-null. The let reads the value once,
            // so all six items show the same snapshot.
            Column(
                Modifier.fillMaxWidth().glassCard(14).padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("文件信息", color = accent2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // Each item gets weight 1f, so the row's width is split into equal thirds and the
                // two rows line up as a three-column grid.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    InfoItem("格式", info.formatFriendly, Modifier.weight(1f))
                    InfoItem("体积", info.dimensions, Modifier.weight(1f))
                    InfoItem("方块", "${info.blockCount}", Modifier.weight(1f))
                }
                Spacer(Modifier.height(4.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    InfoItem("Palette", "${info.paletteSize} 类", Modifier.weight(1f))
                    InfoItem("实体", "${info.entityCount}", Modifier.weight(1f))
                    InfoItem("NBT", "${info.blockNbtCount}", Modifier.weight(1f))
                }

                // ── 预览按钮 ──
                Spacer(Modifier.height(10.dp))
                // The button is disabled while previewLoading is true, which blocks further taps
                // from starting another load while the flag stays set.
                OutlinedButton(
                    onClick = {
                        if (files.isNotEmpty()) {
                            // The isNotEmpty guard keeps first() from throwing on an empty list.
                            // Only the first file is previewed, even when several are listed.
                            scope.launch { loadPreview(previewLoading, previewError, previewBitmap, files.first()) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !previewLoading.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = accent2
                    )
                ) { previewButtonContent(previewLoading)(this) }
            }
        }
    }
}
