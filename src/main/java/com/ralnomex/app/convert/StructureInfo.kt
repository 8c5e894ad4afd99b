/*
 * Holds format names, dimensions and counts for one structure, plus derived display strings.
 */
package com.ralnomex.app.convert

data class StructureInfo(
    val format: String,
    val formatFriendly: String,
    val width: Int = 0,
    val height: Int = 0,
    val length: Int = 0,
    val blockCount: Int = 0,
    val paletteSize: Int = 0,
    val entityCount: Int = 0,
    val blockNbtCount: Int = 0,
    val volume: Int = 0
) {
    val dimensions: String get() = "$width x $height x $length"
    /**
     * Labels by volume: non-positive, then below 1000, 100000 and 1000000, else the last; e.g.
     * volume 1000 gets the third label.
     */
    val sizeDesc: String get() = when {
        volume <= 0 -> "未知"
        volume < 1000 -> "小型"
        volume < 100_000 -> "中型"
        volume < 1_000_000 -> "大型"
        else -> "超大"
    }
}
