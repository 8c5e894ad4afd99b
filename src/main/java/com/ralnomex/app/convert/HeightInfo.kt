/*
 * Builds a top-down summary of a structure. For each (x, z) column it stores the height one above
 * the topmost non-air block, that block's palette index, and a shadow value. The maps are flat
 * arrays indexed x * sz + z, and size holds [sx, sz], so getHeight and getIndex read the same
 * layout that fromStructure writes.
 */
package com.ralnomex.app.convert

data class HeightInfo(
    val size: IntArray,
    val heightMap: ShortArray,
    val indexMap: ShortArray,
    val shadowMap: ShortArray
) {
    fun getHeight(x: Int, z: Int): Int = heightMap[x * size[1] + z].toInt()
    fun getIndex(x: Int, z: Int): Int = indexMap[x * size[1] + z].toInt()

    companion object {
        fun fromStructure(structure: CommonStructure, maxHeight: Int = Int.MAX_VALUE): HeightInfo {
            val sx = structure.size[0]
            val sz = structure.size[2]
            val hmap = ShortArray(sx * sz)
            val imap = ShortArray(sx * sz)
            val smap = ShortArray(sx * sz)

            // Marks palette indices whose block name is in BlockColors.airBlocks; indices that do
            // not fit in this 65536-entry table count as non-air.
            val isAir = BooleanArray(0x10000)
            structure.blockPalette.forEachIndexed { i, b ->
                if (b.name in BlockColors.airBlocks) isAir[i] = true
            }

            for (x in 0 until sx) {
                for (z in 0 until sz) {
                    // A column made only of air keeps h = 0 and idx = 0.
                    var h = 0; var idx = 0
                    for (y in 0 until structure.size[1]) {
                        val bi = structure.blockIndex[structure.indexOf(x, y, z)]
                        // Height is one above the topmost non-air block; as in colHeight, a
                        // negative index counts as air and an out-of-range one as non-air.
                        if (bi >= 0 && (bi >= isAir.size || !isAir[bi])) { h = y + 1; idx = bi }
                    }
                    // maxHeight clips only the stored height; idx still names the topmost block,
                    // even when that block is above the clip.
                    if (h > maxHeight) h = maxHeight
                    // shadow 取四个相邻列高度的最大值
                    val neighbors = listOf(
                        colHeight(sx, sz, structure, isAir, x - 1, z),
                        colHeight(sx, sz, structure, isAir, x + 1, z),
                        colHeight(sx, sz, structure, isAir, x, z - 1),
                        colHeight(sx, sz, structure, isAir, x, z + 1)
                    )
                    // Shadow is how far this column rises above its tallest neighbour, clamped to
                    // 0..255. For example, h = 10 with neighbours 4, 7, 3 and 0 gives s = 3, and a
                    // column lower than any neighbour gets 0. Neighbour heights are not clipped by
                    // maxHeight.
                    var s = h - neighbors.max()
                    if (s < 0) s = 0; if (s > 255) s = 255

                    val ki = x * sz + z
                    hmap[ki] = h.toShort(); imap[ki] = idx.toShort(); smap[ki] = s.toShort()
                }
            }
            return HeightInfo(intArrayOf(sx, sz), hmap, imap, smap)
        }

        // Scans the column from the top down and returns the first non-air y plus one. It returns
        // 0 for positions outside the grid or columns with no solid block, so edge columns compare
        // against height 0.
        private fun colHeight(sx: Int, sz: Int, s: CommonStructure, isAir: BooleanArray, x: Int, z: Int): Int {
            if (x < 0 || x >= sx || z < 0 || z >= sz) return 0
            for (y in s.size[1] - 1 downTo 0) {
                val bi = s.blockIndex[s.indexOf(x, y, z)]
                if (bi >= 0 && (bi >= isAir.size || !isAir[bi])) return y + 1
            }
            return 0
        }
    }
}
