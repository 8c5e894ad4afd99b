package com.ralnomex.app.ui

import com.ralnomex.app.App
import com.ralnomex.app.convert.StructureConverter
import java.io.File

/**
 * 逐个转换选中的文件，输出写到源文件所在目录（没有则用 cache 目录），并回调进度。
 */
internal suspend fun convertOutputs(
    files: List<File>,
    onProgress: (Float, String) -> Unit,
    target: String,
): ArrayList<File> {
    val out = ArrayList<File>()
    files.forEachIndexed { idx, f ->
        val bytes = f.readBytes()
        // With 4 files, file 1 starts at 0.05 + 0.85·1/4 ≈ 0.26.
        onProgress(0.05f + 0.85f * idx / files.size, "解析 ${f.name}…")
        val (data, name) = StructureConverter.convert(bytes, f.name, target)
        // With no parent directory the output goes to cacheDir, and a same-named file is
        // overwritten.
        val outFile = File(f.parentFile ?: App.context.cacheDir, name)
        outFile.writeBytes(data)
        out += outFile
        onProgress(0.9f + 0.1f * (idx + 1) / files.size, "完成 ${f.name}")
    }
    return out
}
