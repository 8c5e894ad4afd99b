package com.ralnomex.app.convert

/**
 * QINGXU_V1 解码器（只读）。
 * 大端 NBT：Version、width、height、length、palette（基岩版方块 compound 列表）、
 * blocks（每格一个调色板索引，按 CommonStructure.indexOf 顺序）
 */
object QINGXU_V1 : StructureCodec {
    override val name = "QINGXU_V1"
    override val tag = DataType.NBT
    override val canEncode = false
    override val defaultExtension = ".nbt"

    override fun verify(data: Any): Boolean {
        if (data !is Map<*, *>) return false
        return listOf("Version", "width", "height", "length", "palette", "blocks").all { NbtParser.get(data, it) != null }
    }

    @Suppress("UNCHECKED_CAST")
    override fun decode(data: Any): CommonStructure {
        val root = data as Map<String, Pair<Int, Any?>>
        val size = listOf("width", "height", "length").map { (NbtParser.get(root, it) as Number).toInt() }
        val structure = CommonStructure(size.toIntArray())
        val palette = (NbtParser.get(root, "palette") as List<*>).map { Block.fromNbt(it as Map<String, Pair<Int, Any>>) }
        val blocks = when (val b = NbtParser.get(root, "blocks")) {
            is IntArray -> b.toList()
            else -> (b as List<*>).map { (it as Number).toInt() }
        }
        for (x in 0 until size[0]) for (y in 0 until size[1]) for (z in 0 until size[2]) {
            structure.setBlock(x, y, z, palette[blocks[structure.indexOf(x, y, z)]])
        }
        return structure
    }

    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray =
        throw ConversionException("QINGXU_V1 format does not support encoding")
}
