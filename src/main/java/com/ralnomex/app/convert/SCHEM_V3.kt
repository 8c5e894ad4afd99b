/*
 * Recognises an NBT tree holding a version-3 schematic under a "Schematic" compound and hands that
 * compound to SchemDecoder.decodeV3; encoding is refused.
 */
package com.ralnomex.app.convert

/**
 * .schem (V3) 编解码器。
 * 解析 V3 NBT -> CommonStructure
 */
object SCHEM_V3 : StructureCodec {
    override val name = "SCHEM_V3"
    override val tag = DataType.NBT
    override val canEncode = false
    override val defaultExtension = ".schem"

    /**
     * Accepts only a map whose Schematic child has Version, Width, Height, Length and Blocks
     * entries; any other input gives false rather than an exception.
     */
    override fun verify(data: Any): Boolean {
        if (data !is Map<*, *>) return false
        val root = data as Map<String, Pair<Int, Any?>>
        val schematic = NbtParser.child(root, "Schematic") ?: return false
        return NbtParser.get(schematic, "Version") != null &&
               NbtParser.get(schematic, "Width") != null &&
               NbtParser.get(schematic, "Height") != null &&
               NbtParser.get(schematic, "Length") != null &&
               NbtParser.get(schematic, "Blocks") != null
    }

    override fun decode(data: Any): CommonStructure {
        val root = data as Map<String, Pair<Int, Any?>>
        val schematic = NbtParser.child(root, "Schematic")!!
        return SchemDecoder.decodeV3(schematic)
    }

    /**
     * Always throws, matching canEncode = false.
     */
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray =
        throw ConversionException("SCHEM_V3 format does not support encoding")
}
