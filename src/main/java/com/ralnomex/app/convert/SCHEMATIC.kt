/*
 * Checks for, decodes and writes the schematic NBT layout. verify requires all five size and block
 * tags, and decode hands the map to SchematicDecoder. encode flattens the structure into parallel
 * Blocks and Data byte arrays mapped through BlockMapper, then writes them gzip-compressed through
 * NbtParser.
 */
package com.ralnomex.app.convert

/**
 * SCHEMATIC 格式编解码器
 *
 * 格式描述：NBT 标签，包含 Width、Height、Length、Blocks、Data 字段
 */
object SCHEMATIC : StructureCodec {
    override val name = "SCHEMATIC"
    override val tag = DataType.NBT
    override val canEncode = true
    override val defaultExtension = ".schematic"

    /**
     * 验证数据是否为 SCHEMATIC 格式
     * 检查是否包含 Width、Height、Length、Blocks、Data 字段
     */
    override fun verify(data: Any): Boolean {
        if (data !is Map<*, *>) return false
        return NbtParser.get(data, "Width") != null
                && NbtParser.get(data, "Height") != null
                && NbtParser.get(data, "Length") != null
                && NbtParser.get(data, "Blocks") != null
                && NbtParser.get(data, "Data") != null
    }

    /**
     * 将 SCHEMATIC 数据解码为 CommonStructure
     */
    override fun decode(data: Any): CommonStructure {
        return SchematicDecoder.decode(data as Map<String, Pair<Int, Any?>>)
    }

    /**
     * 将 CommonStructure 编码为 SCHEMATIC 数据
     */
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        val width = structure.size[0]
        val height = structure.size[1]
        val length = structure.size[2]

        // 准备 Blocks 和 Data 字节数组
        val totalSize = width * height * length
        val blocks = ByteArray(totalSize)
        val data = ByteArray(totalSize)

        for (x in 0 until width) {
            for (y in 0 until height) {
                for (z in 0 until length) {
                    // Y is the slowest axis and x the fastest; with width 4 and length 3, cell (1,
                    // 1, 2) lands at (1 × 3 + 2) × 4 + 1 = 21.
                    val idx = (y * length + z) * width + x
                    val block = structure.getBlock(x, y, z)
                    // Air and null cells are written as id 0 and data 0 without going through
                    // BlockMapper.
                    if (block != null && block.name != "minecraft:air") {
                        val (id, meta) = BlockMapper.transforDatavalue(block.name, block.states)
                        // toByte keeps only the low eight bits, so an id of 300 is stored as 44.
                        blocks[idx] = id.toByte()
                        data[idx] = meta.toByte()
                    } else {
                        blocks[idx] = 0
                        data[idx] = 0
                    }
                }
            }
        }

        // 构建 NBT 结构
        val nbt = HashMap<String, Pair<Int, Any>>()
        // Sizes are stored as NBT shorts, so each dimension must fit a Short to be read back
        // unchanged.
        nbt["Width"] = Pair(NbtTags.SHORT, width.toShort())
        nbt["Height"] = Pair(NbtTags.SHORT, height.toShort())
        nbt["Length"] = Pair(NbtTags.SHORT, length.toShort())
        nbt["Materials"] = Pair(NbtTags.STRING, "Alpha")
        nbt["Blocks"] = Pair(NbtTags.BYTE_ARRAY, blocks)
        nbt["Data"] = Pair(NbtTags.BYTE_ARRAY, data)
        nbt["Entities"] = Pair(NbtTags.LIST, mutableListOf<Any>())
        nbt["BlockEntities"] = Pair(NbtTags.LIST, mutableListOf<Any>())

        return NbtParser.write(nbt, "gzip", false)
    }
}
