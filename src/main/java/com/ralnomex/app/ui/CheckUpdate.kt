package com.ralnomex.app.ui

import androidx.compose.runtime.MutableState
import com.ralnomex.app.App
import com.ralnomex.app.update.AppVersion
import kotlin.random.Random

/**
 * 启动时的更新检查：latest 比已安装版本新时打开更新对话框，
 * 除非已跳过该版本（强制更新不看跳过）或本机不在灰度范围内。
 */
internal suspend fun checkUpdate(updateDialog: MutableState<AppVersion?>, updateForce: MutableState<Boolean>) {
    val ctx = App.context
    val prefs = ctx.getSharedPreferences("ralnomex", 0)
    // 灰度分桶 0-99：首次启动时生成并保存，之后每次启动都相同。
    if (!prefs.contains("gray_bucket")) prefs.edit().putInt("gray_bucket", Random.nextInt(100)).apply()
    val latest = checkManifest()?.latest ?: return
    val installed = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: return
    if (compareVersions(latest.version, installed) <= 0) return
    val force = latest.min_supported?.let { compareVersions(installed, it) < 0 } == true ||
        latest.force_above?.let { compareVersions(installed, it) > 0 } == true
    if (!force && latest.version == prefs.getString("skip_version", null)) return
    if (latest.gray?.enabled == true && prefs.getInt("gray_bucket", 0) >= latest.gray.percent) return
    updateForce.value = force
    updateDialog.value = latest
}

/** 逐段按数字比较版本号，缺少的段按 0 算。 */
private fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}
