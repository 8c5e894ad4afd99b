/*
 * Turns schematic NBT into a CommonStructure. decodeV1, decodeV2 and decodeV3 each read Width,
 * Height and Length, fetch the varint block data and the name-to-index palette from where that
 * version keeps them, invert the palette to index-to-name, and pass everything to decodeSchem.
 * decodeSchem converts each palette entry through BlockMapper, decodes the varints into a flat
 * index array, builds a dense palette list and adds generated block-entity NBT.
 */
package com.ralnomex.app.convert

object SchemDecoder {

    fun decodeV1(root: Map<String, Pair<Int, Any?>>): CommonStructure {
        // Missing or non-numeric sizes become 0 and are rejected by the check below.
        val width = (NbtParser.get(root, "Width") as? Number)?.toInt() ?: 0
        val height = (NbtParser.get(root, "Height") as? Number)?.toInt() ?: 0
        val length = (NbtParser.get(root, "Length") as? Number)?.toInt() ?: 0
        if (width <= 0 || height <= 0 || length <= 0) throw ConversionException("SCHEM_V1 尺寸无效")
        // V1 keeps BlockData and Palette at the root, while V2 and V3 nest them in a Blocks
        // compound.
        val blockData = (NbtParser.get(root, "BlockData") as? ByteArray) ?: ByteArray(0)
        val paletteRaw = NbtParser.child(root, "Palette") ?: emptyMap()
        val paletteMap = mutableMapOf<Int, String>()
        // Palette entries map a block-state string to its index. Entries whose value is not a
        // number are skipped, and if two names share an index, the later one wins.
        for ((k, v) in paletteRaw) {
            val idx = (v.second as? Number)?.toInt() ?: continue
            paletteMap[idx] = k
        }
        return decodeSchem(blockData, paletteMap, intArrayOf(width, height, length))
    }

    fun decodeV2(root: Map<String, Pair<Int, Any?>>): CommonStructure {
        val width = (NbtParser.get(root, "Width") as? Number)?.toInt() ?: 0
        val height = (NbtParser.get(root, "Height") as? Number)?.toInt() ?: 0
        val length = (NbtParser.get(root, "Length") as? Number)?.toInt() ?: 0
        if (width <= 0 || height <= 0 || length <= 0) throw ConversionException("SCHEM_V2 尺寸无效")
        val blocksTag = NbtParser.child(root, "Blocks") ?: emptyMap()
        val blockData = (NbtParser.get(blocksTag, "Data") as? ByteArray) ?: ByteArray(0)
        val paletteRaw = NbtParser.child(blocksTag, "Palette") ?: emptyMap()
        val paletteMap = mutableMapOf<Int, String>()
        for ((k, v) in paletteRaw) {
            val idx = (v.second as? Number)?.toInt() ?: continue
            paletteMap[idx] = k
        }
        return decodeSchem(blockData, paletteMap, intArrayOf(width, height, length))
    }

    fun decodeV3(root: Map<String, Pair<Int, Any?>>): CommonStructure {
        val width = (NbtParser.get(root, "Width") as? Number)?.toInt() ?: 0
        val height = (NbtParser.get(root, "Height") as? Number)?.toInt() ?: 0
        val length = (NbtParser.get(root, "Length") as? Number)?.toInt() ?: 0
        if (width <= 0 || height <= 0 || length <= 0) throw ConversionException("SCHEM_V3 尺寸无效")
        val blocksTag = NbtParser.child(root, "Blocks") ?: emptyMap()
        val blockData = (NbtParser.get(blocksTag, "Data") as? ByteArray) ?: ByteArray(0)
        val paletteRaw = NbtParser.child(blocksTag, "Palette") ?: emptyMap()
        val paletteMap = mutableMapOf<Int, String>()
        for ((k, v) in paletteRaw) {
            val idx = (v.second as? Number)?.toInt() ?: continue
            paletteMap[idx] = k
        }
        return decodeSchem(blockData, paletteMap, intArrayOf(width, height, length))
    }

    /**
     * SCHEM 公共解码: blockData (varints XZY) + paletteMap (调色板索引 → 方块) + size
     */
    private fun decodeSchem(blockData: ByteArray, paletteMap: Map<Int, String>, size: IntArray): CommonStructure {
        val width = size[0]; val height = size[1]; val length = size[2]
        // The sizes are multiplied as Long, so that 2000 × 2000 × 1000 = 4,000,000,000 is caught
        // as larger than Int.MAX_VALUE instead of wrapping.
        val totalBlocksLong = width.toLong() * height.toLong() * length.toLong()
        if (width <= 0 || height <= 0 || length <= 0 || totalBlocksLong > Int.MAX_VALUE) {
            throw ConversionException("SCHEM 尺寸无效")
        }
        val totalBlocks = totalBlocksLong.toInt()

        // 构建 palette，索引 0 先以 air 占位
        val palette = mutableListOf<Block>()
        palette.add(Block("minecraft:air", emptyMap()))

        // 调色板索引 → 转换后的方块
        val paletteBlocks = mutableMapOf<Int, Block>()
        for ((paletteIdx, bid) in paletteMap) {
            val (name, states, waterlogged) = BlockMapper.jeTransforBeBlock(bid)
            paletteBlocks[paletteIdx] = Block(name, states, waterlogged)
        }

        // 填充 blockIndex (XZY dimension)，值为 varint 读出的调色板索引
        val blockIndex = IntArray(totalBlocks) { -1 }
        var x = 0; var z = 0; var y = 0
        val nbtIndices = mutableMapOf<Int, Int>()
        var varint = 0
        var bitOffset = 0
        for (b in blockData) {
            // Each byte adds its low 7 bits above the earlier ones, and a byte with the high bit
            // clear ends the value, so 0x81 0x01 gives 1 + (1 shl 7) = 129.
            varint = varint or ((b.toInt() and 0x7F) shl bitOffset)
            bitOffset += 7
            if ((b.toInt() and 0x80) == 0) {
                // 填充 blockIndex
                val index = (x * height + y) * length + z
                if (index < totalBlocks) {
                    blockIndex[index] = varint
                }

                x++
                if (x >= width) { z++; x = 0 }
                if (z >= length) { y++; z = 0 }
                varint = 0; bitOffset = 0
            }
        }

        // 按调色板索引依次放入方块，缺失的索引以 air 占位
        val maxPaletteKey = paletteBlocks.keys.maxOrNull() ?: 0
        paletteBlocks[0]?.let { palette[0] = it }
        for (idx in 1..maxPaletteKey) {
            palette.add(paletteBlocks[idx] ?: Block("minecraft:air", emptyMap()))
        }

        // 记录每个调色板方块的 nbtUID
        val blockPaletteNbtIds = IntArray(palette.size)
        for ((i, blk) in palette.withIndex()) {
            val nbtUID = BlockEntity.getNbtUID(blk.name)
            if (nbtUID != null && nbtUID > 0) {
                blockPaletteNbtIds[i] = nbtUID
            }
        }
        // Marks each cell whose palette index is in range and whose block has a positive nbt UID;
        // cells holding -1 fail the range check.
        for ((i, bi) in blockIndex.withIndex()) if (bi in blockPaletteNbtIds.indices && blockPaletteNbtIds[bi] > 0) nbtIndices[i] = blockPaletteNbtIds[bi]

        val commonStruct = CommonStructure(size)
        commonStruct.blockIndex = blockIndex
        commonStruct.blockPalette = palette

        // 生成方块实体 NBT
        for ((coord, _) in nbtIndices) {
            if (coord < commonStruct.blockIndex.size) {
                val paletteIdx = commonStruct.blockIndex[coord]
                if (paletteIdx >= 0 && paletteIdx < commonStruct.blockPalette.size) {
                    val blk = commonStruct.blockPalette[paletteIdx]
                    val nbtMap = BlockEntity.generateBlockEntityNBT(blk.name)
                    if (nbtMap != null) {
                        commonStruct.blockNbt[coord] = nbtMap
                    }
                }
            }
        }

        return commonStruct
    }
}
