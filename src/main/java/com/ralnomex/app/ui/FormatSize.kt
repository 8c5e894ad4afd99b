package com.ralnomex.app.ui

/** 字节数转成 B / KB / MB 文本，例如 1536 → "1.5 KB"。 */
internal fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}
