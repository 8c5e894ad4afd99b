/*
 * Shows an update prompt for one AppVersion and switches its buttons and status lines between four
 * states: idle, downloading, download finished and failed. All state lives in the Compose
 * MutableState objects passed in from outside, so the caller's values drive each recomposition and
 * the button handlers write back into them. Every path that closes the prompt clears updateDialog.
 * downloadUpdate resets the shared state and then hands downloadAndInstall three callbacks that
 * write progress, mark completion or record an error message.
 */
package com.ralnomex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnomex.app.App
import com.ralnomex.app.update.AppVersion

internal class MainScreenUpdateContent(
    private val latest: AppVersion,
    private val updateForce: MutableState<Boolean>,
    private val updateDone: MutableState<Boolean>,
    private val updateError: MutableState<String?>,
    private val updateDialog: MutableState<AppVersion?>,
    private val updateDownloading: MutableState<Boolean>,
    private val updateProgress: androidx.compose.runtime.MutableFloatState
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(Modifier.padding(24.dp), Arrangement.Top, Alignment.CenterHorizontally) {
            Box(Modifier.size(56.dp).clip(CircleShape).background(purpleGradient), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.Refresh, null, Modifier.size(26.dp), tint = Color.White)
            }
            Spacer(Modifier.height(14.dp))
            // The title checks the states in a fixed order, so a forced update keeps the same
            // title even after a download finishes or fails.
            Text(
                when {
                    updateForce.value -> "需要更新"
                    updateDone.value -> "更新就绪"
                    updateError.value != null -> "更新失败"
                    else -> "发现新版本"
                },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            // The size segment appears only when size is positive. With size 0 the line reads
            // "v<version> · <name>" with no size part.
            Text(
                "v${latest.version} · ${latest.name}${if (latest.size > 0) " · ${formatSize(latest.size)}" else ""}",
                color = accent2,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(14.dp))

            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(Color.Black.copy(alpha = 0.25f)).padding(14.dp),
                Arrangement.Top, Alignment.Start
            ) {
                // An empty changelog shows a single placeholder line instead of an empty box.
                if (latest.changelog.isEmpty()) {
                    Text("暂无更新说明", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                } else {
                    latest.changelog.forEach {
                        Text("• $it", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, modifier = Modifier.padding(vertical = 2.dp))
                    }
                }
            }
            Spacer(Modifier.height(18.dp))

            // The button area checks done, then error, then downloading. A finished download wins
            // even if an error string is still set.
            if (updateDone.value) {
                Text("下载完成，SHA256 校验通过", color = accent2, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                // Clears updateDone before calling installApk, then clears updateDialog, which is
                // the same closing step the other buttons take.
                Button(
                    onClick = {
                        updateDone.value = false
                        installApk()
                        updateDialog.value = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = accent)
                ) {
                    Text("立即安装", fontSize = 13.sp)
                }
            } else if (updateError.value != null) {
                // The `?:` fallback only matters if updateError becomes null between the check
                // above and this read.
                Text(updateError.value ?: "下载失败", color = Color(0xFFFF8A80), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp))
                Spacer(Modifier.height(12.dp))
                Row {
                    // When an update is forced, the close button is left out, so retry is the only
                    // action in this state.
                    if (!updateForce.value)
                        TextButton(onClick = { updateDialog.value = null }) { Text("关闭", color = Color.White.copy(alpha = 0.5f)) }
                    Spacer(Modifier.width(8.dp))
                    // Retry reuses the same download path as the first attempt, and that path
                    // clears the error before starting again.
                    Button(onClick = { downloadUpdate(latest, updateError, updateDownloading, updateProgress, updateDone) },
                        colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("重试", fontSize = 13.sp) }
                }
            } else if (updateDownloading.value) {
                // Clamping keeps an out-of-range callback value from overfilling the bar. For
                // example, 1.2 shows as full.
                LinearProgressIndicator(
                    progress = { updateProgress.floatValue.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(), color = accent, trackColor = Color.White.copy(alpha = 0.1f)
                )
                Spacer(Modifier.height(10.dp))
                // The percentage is truncated, not rounded. A value of 0.456 becomes 45.6, which
                // displays as 45%.
                Text("下载中 ${(updateProgress.floatValue.coerceIn(0f, 1f) * 100).toInt()}%", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            } else {
                Row {
                    // The skip button is also hidden for forced updates.
                    if (!updateForce.value)
                        // Saves the skipped version under "skip_version" in a preferences file
                        // opened with mode 0 (private). `apply()` writes it to disk
                        // asynchronously, and the prompt is then closed.
                        TextButton(onClick = {
                            App.context.getSharedPreferences("ralnomex", 0).edit()
                                .putString("skip_version", latest.version).apply()
                            updateDialog.value = null
                        }) { Text("跳过", color = Color.White.copy(alpha = 0.5f)) }
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = { downloadUpdate(latest, updateError, updateDownloading, updateProgress, updateDone) },
                        colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("下载更新", fontSize = 13.sp) }
                }
            }
        }
    }

    /**
     * The parameters have the same names as the class fields. Both call sites pass those fields,
     * so the callbacks write into the caller's state.
     */
    private fun downloadUpdate(version: AppVersion, updateError: MutableState<String?>,
                               updateDownloading: MutableState<Boolean>, updateProgress: androidx.compose.runtime.MutableFloatState,
                               updateDone: MutableState<Boolean>) {
        // Resets the state before starting. Clearing the error moves the UI out of the failure
        // branch, and zeroing progress stops a retry from showing the previous attempt's
        // percentage.
        updateError.value = null
        updateDownloading.value = true
        updateProgress.floatValue = 0f
        // The success callback sets updateDone, which switches the UI to the install button. The
        // failure callback stores the message, which switches it to the retry view. Both callbacks
        // turn the downloading flag off.
        downloadAndInstall(version,
            { p -> updateProgress.floatValue = p },
            { updateDownloading.value = false; updateDone.value = true },
            { e -> updateDownloading.value = false; updateError.value = e })
    }
}
