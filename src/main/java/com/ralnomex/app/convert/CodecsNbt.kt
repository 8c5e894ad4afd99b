package com.ralnomex.app.convert

/** minecraft:water presence per palette entry (via waterlogged tag or seagrass/kelp). */
fun GetWaterTag(palette: List<Block>): IntArray {
    val out = IntArray(palette.size)
    palette.forEachIndexed { i, b ->
        when {
            b.waterlogged -> out[i] = 1
            b.name == "minecraft:seagrass" -> out[i] = 1
            b.name == "minecraft:kelp" -> out[i] = 1
        }
    }
    return out
}

/**
 * Ensure the palette carries minecraft:water.
 * Returns the water palette id (existing entry, or appended).
 */
fun InsertWater(palette: MutableList<Block>): Int {
    // palette.size means not found; appending water makes that index valid. With duplicates, the
    // first match wins.
    var id = palette.size
    for (i in palette.indices) if (palette[i].name == "minecraft:water") { id = i; break }
    if (id >= palette.size) palette.add(Block("minecraft:water", emptyMap()))
    return id
}
