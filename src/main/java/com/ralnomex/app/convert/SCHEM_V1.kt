/*
 * Checks for, decodes and writes the palette-based schem NBT layout. verify requires six tags, and
 * decode defers to SchemDecoder.decodeV1. encode gives each distinct block-and-states string a
 * palette index and packs the per-cell indices as varints into BlockData. It then writes the
 * result gzip-compressed through NbtParser.
 */
package com.ralnomex.app.convert

/**
 * SCHEM V1 格式编解码器
 *
 * 格式描述：NBT 标签，使用 BlockData varint 数组 + Palette
 */
object SCHEM_V1 : StructureCodec {
    override val name = "SCHEM_V1"
    override val tag = DataType.NBT
    override val canEncode = true
    override val defaultExtension = ".schem"

    /**
     * 验证数据是否为 SCHEM V1 格式
     * 检查是否包含 Version、Width、Height、Length、BlockData、Palette 字段
     */
    override fun verify(data: Any): Boolean {
        if (data !is Map<*, *>) return false
        return NbtParser.get(data, "Version") != null
                && NbtParser.get(data, "Width") != null
                && NbtParser.get(data, "Height") != null
                && NbtParser.get(data, "Length") != null
                && NbtParser.get(data, "BlockData") != null
                && NbtParser.get(data, "Palette") != null
    }

    /**
     * 将 SCHEM V1 数据解码为 CommonStructure
     */
    override fun decode(data: Any): CommonStructure {
        return SchemDecoder.decodeV1(data as Map<String, Pair<Int, Any?>>)
    }

    /**
     * 将 CommonStructure 编码为 SCHEM V1 数据
     */
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        val width = structure.size[0]
        val height = structure.size[1]
        val length = structure.size[2]
        val totalSize = width * height * length

        // 构建 palette
        val paletteMap = mutableMapOf("minecraft:air" to 0)
        val paletteBlocks = mutableListOf<Pair<String, Map<String, Any>>>("minecraft:air" to emptyMap())
        val blockData = IntArray(totalSize)

        for (x in 0 until width) {
            for (y in 0 until height) {
                for (z in 0 until length) {
                    // This uses the same y-slowest, x-fastest order as SCHEMATIC: with width 4 and
                    // length 3, cell (1, 1, 2) maps to index 21.
                    val idx = (y * length + z) * width + x
                    // Null cells are treated as air, so every index in BlockData has a palette
                    // entry.
                    val block = structure.getBlock(x, y, z) ?: Block("minecraft:air", emptyMap())
                    val blockName = block.name
                    // States are sorted by key so the same block always yields one key; for
                    // example, states waterlogged=false and facing=north give
                    // b[facing=north,waterlogged=false].
                    val paletteKey = if (block.states.isEmpty()) {
                        blockName
                    } else {
                        "$blockName[" + block.states.entries.sortedBy { it.key }
                            .joinToString(",") { "${it.key}=${it.value}" } + "]"
                    }
                    // getOrPut runs its block only for a new key, so indices grow by one at each
                    // key's first appearance in scan order.
                    val pid = paletteMap.getOrPut(paletteKey) {
                        paletteBlocks.add(blockName to block.states)
                        paletteBlocks.size - 1
                    }
                    blockData[idx] = pid
                }
            }
        }

        // 编码 BlockData 为 varint 字节数组
        val varBuf = mutableListOf<Byte>()
        // Each value is written seven bits at a time, low bits first, with 0x80 marking that more
        // bytes follow; 300 becomes 0xAC, 0x02, and 5 becomes a single 0x05.
        for (value in blockData) {
            var v = value
            do {
                var b = v and 0x7f
                v = v shr 7
                if (v != 0) b = b or 0x80
                varBuf.add(b.toByte())
            } while (v != 0)
        }

        // 构建 Palette NBT
        val paletteNbt = HashMap<String, Pair<Int, Any>>()
        for ((paletteKey, i) in paletteMap) {
            paletteNbt[paletteKey] = Pair(NbtTags.INT, i)
        }

        // 构建 NBT 结构
        val nbt = HashMap<String, Pair<Int, Any>>()
        nbt["Version"] = Pair(NbtTags.INT, 2)
        nbt["DataVersion"] = Pair(NbtTags.INT, 2578)
        nbt["Width"] = Pair(NbtTags.SHORT, width.toShort())
        nbt["Height"] = Pair(NbtTags.SHORT, height.toShort())
        nbt["Length"] = Pair(NbtTags.SHORT, length.toShort())
        nbt["Palette"] = Pair(NbtTags.COMPOUND, paletteNbt)
        nbt["BlockData"] = Pair(NbtTags.BYTE_ARRAY, varBuf.toByteArray())
        nbt["Entities"] = Pair(NbtTags.LIST, mutableListOf<Any>())

        return NbtParser.write(nbt, "gzip", false)
    }
}
