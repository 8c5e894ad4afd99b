/*
 * Loads a file off the main thread, parses it into a structure and renders it to a bitmap. It
 * reports progress through three states owned by the caller: the loading flag is set while the
 * work runs, and afterwards either the bitmap or an error message is set.
 */
package com.ralnomex.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.ralnomex.app.convert.PreviewRenderer
import com.ralnomex.app.convert.StructureConverter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPreview(
    previewLoading: MutableState<Boolean>,
    previewError: MutableState<String?>,
    previewBitmap: MutableState<Bitmap?>,
    f: File
) {
    // Clearing the old bitmap and error first keeps an earlier file's result from showing while
    // this load runs.
    previewLoading.value = true
    previewError.value   = null
    previewBitmap.value  = null

    val result = withContext(Dispatchers.IO) {
        runCatching {
            // 读取完整文件字节后解析结构，再渲染预览图。
            val fileBytes = f.readBytes()
            val structure = StructureConverter.parseStructure(fileBytes)
                ?: throw Exception("无法解析文件结构")

            PreviewRenderer.render(structure)
        }.getOrNull()               // 成功→Bitmap / 失败→null
    }

    previewLoading.value = false

    // Any failure (read, null parse or render) becomes null, so every failure gets this one fixed
    // message and the exception itself is dropped.
    result?.let {
        previewBitmap.value = it
    } ?: run { previewError.value = "预览渲染失败：文件格式不受支持或结构为空" }
}
