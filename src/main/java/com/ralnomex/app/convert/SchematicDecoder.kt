/*
 * Converts legacy schematic NBT, with one byte of block id and one of metadata per cell, into a
 * CommonStructure. Each non-zero id/meta pair gets a palette slot the first time it appears. Cells
 * are moved from the source Y-Z-X order into the structure's own index layout, and TileEntities
 * are copied in by coordinate. Blocks that need a block entity but have none from the file receive
 * NBT generated by BlockEntity.
 */
package com.ralnomex.app.convert

object SchematicDecoder {
    fun decode(root: Map<String, Pair<Int, Any?>>): CommonStructure {
        val width = (NbtParser.get(root, "Width") as? Number)?.toInt() ?: 0
        val height = (NbtParser.get(root, "Height") as? Number)?.toInt() ?: 0
        val length = (NbtParser.get(root, "Length") as? Number)?.toInt() ?: 0
        if (width <= 0 || height <= 0 || length <= 0) throw ConversionException("SCHEMATIC 尺寸无效")

        // Missing Blocks or Data arrays become empty. A Data array shorter than Blocks gives meta
        // 0 for the remaining cells.
        val blocksTag = (NbtParser.get(root, "Blocks") as? ByteArray) ?: ByteArray(0)
        val dataTag = (NbtParser.get(root, "Data") as? ByteArray) ?: ByteArray(0)
        val entitiesTag = (NbtParser.get(root, "Entities") as? List<*>) ?: emptyList<Any>()
        val tileEntitiesTag = (NbtParser.get(root, "TileEntities") as? List<*>) ?: emptyList<Any>()

        val totalBlocksLong = width.toLong() * height.toLong() * length.toLong()
        if (totalBlocksLong > Int.MAX_VALUE) throw ConversionException("SCHEMATIC 尺寸无效")
        val totalBlocks = totalBlocksLong.toInt()
        val blockIndex = IntArray(totalBlocks) { -1 }
        // 使用可变列表，方便追加新方块
        val palette = mutableListOf<Block>()
        palette.add(Block("minecraft:air", emptyMap()))

        // 通过 BlockData.runtimeIdToBlock 将数字 ID 映射为方块名
        val runtimeIdToBlock = BlockData.runtimeIdToBlock
        val paletteIndexMap = HashMap<Int, Int>()
        // Indexed by numeric block id, where 0 means no block entity.
        val nbtUIDs = IntArray(256) { 0 }
        // 构建 blockId → nbtUID 映射
        for ((blockId, name) in runtimeIdToBlock.withIndex()) {
            val nid = BlockEntity.getNbtUID(name)
            if (nid != null && nid > 0) nbtUIDs[blockId] = nid
        }
        val nbtIndices = mutableMapOf<Int, Int>() // coord -> nbtUID

        for ((i, b) in blocksTag.withIndex()) {
            val blockId = b.toInt() and 0xFF
            val blockMeta = if (i < dataTag.size) dataTag[i].toInt() and 0xFF else 0
            // Air is skipped, so air cells keep -1 in blockIndex rather than pointing at palette
            // slot 0.
            if (blockId == 0) continue

            // 按 (blockId, meta) 去重分配调色板索引
            val blockKey = (blockId shl 8) or blockMeta
            val paletteIdx = paletteIndexMap.getOrPut(blockKey) {
                val idx = palette.size
                // Ids outside runtimeIdToBlock are named air.
                val name = if (blockId < runtimeIdToBlock.size) runtimeIdToBlock[blockId] else "minecraft:air"
                palette.add(Block(name, blockMeta))
                idx
            }

            // 源数据按 Y → Z → X 排列（X 变化最快）
            val x = i % width
            val z = i / width % length
            val y = i / (width * length)
            val coord = (x * height + y) * length + z
            if (coord < totalBlocks) {
                blockIndex[coord] = paletteIdx
                if (blockId < 256 && nbtUIDs[blockId] > 0) {
                    nbtIndices[coord] = nbtUIDs[blockId]
                }
            }
        }

        // 解析 TileEntities
        val tileEntities = mutableMapOf<Int, Map<String, Pair<Int, Any?>>>()
        for (te in tileEntitiesTag) {
            @Suppress("UNCHECKED_CAST")
            val teMap = te as Map<String, Pair<Int, Any?>>
            val tx = (NbtParser.get(teMap, "x") as? Number)?.toInt()
            val ty = (NbtParser.get(teMap, "y") as? Number)?.toInt()
            val tz = (NbtParser.get(teMap, "z") as? Number)?.toInt()
            if (tx != null && ty != null && tz != null) {
                // Uses the same layout as blockIndex, so tile entities line up with cells.
                val coord = (tx * height + ty) * length + tz
                tileEntities[coord] = NbtParser.deepCopy(teMap)
            }
        }

        val commonStruct = CommonStructure(intArrayOf(width, height, length))
        commonStruct.blockIndex = blockIndex
        commonStruct.blockPalette = palette
        commonStruct.entityNbt = entitiesTag.map { @Suppress("UNCHECKED_CAST") (it as MutableMap<String, Pair<Int, Any?>>) }.toMutableList()
        commonStruct.blockNbt = tileEntities

        // 为有 nbt 的方块生成方块实体 NBT
        for ((coord, _) in nbtIndices) {
            if (coord < commonStruct.blockIndex.size) {
                val paletteIdx = commonStruct.blockIndex[coord]
                if (paletteIdx >= 0 && paletteIdx < commonStruct.blockPalette.size) {
                    val blk = commonStruct.blockPalette[paletteIdx]
                    // TileEntities 未给出时才生成基础 NBT
                    val nbtMap = BlockEntity.generateBlockEntityNBT(blk.name)
                    // A tile entity from the file takes precedence, and generated NBT fills only
                    // the coordinates it left empty.
                    if (nbtMap != null && coord !in tileEntities) {
                        commonStruct.blockNbt[coord] = nbtMap
                    }
                }
            }
        }

        return commonStruct
    }

}
