/*
 * Resolves the version's URL, then downloads it into target while converting byte counts into a
 * progress fraction.
 */
package com.ralnomex.app.ui

import com.ralnomex.app.update.AppVersion
import com.ralnomex.app.update.UpdateClient
import java.io.File

/** 下载新版本到目标文件，回调进度。 */
internal suspend fun downloadUpdate(
    latest: AppVersion,
    target: File,
    onProgress: (Float) -> Unit,
) {
    val url = UpdateClient.resolveDownloadUrl(latest.url)
    // A non-positive total reports 0f; 50 of 200 bytes reports 0.25, and the result is clamped to
    // 0..1.
    UpdateClient.download(url, target) { downloaded, total ->
        onProgress((if (total > 0) downloaded.toFloat() / total.toFloat() else 0f).coerceIn(0f, 1f))
    }
}
