/*
 * Reads only the first file's bytes on the calling thread and stores the extracted structure info
 * in the caller's state.
 */
package com.ralnomex.app.ui

import androidx.compose.runtime.MutableState
import com.ralnomex.app.convert.StructureInfo
import com.ralnomex.app.convert.StructureInfoExtractor
import java.io.File

/**
 * 读取第一个文件并提取结构信息；任何异常都把结果置为 null。
 */
internal fun loadStructureInfo(files: List<File>, structureInfo: MutableState<StructureInfo?>) {
    try {
        // An empty list makes first() throw, and the catch turns that into null.
        val file = files.first()
        val bytes = file.readBytes()
        structureInfo.value = StructureInfoExtractor.extract(bytes)
    } catch (_: Exception) {
        structureInfo.value = null
    }
}
