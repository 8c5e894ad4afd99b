/*
 * Recognises a Java structure NBT compound by its blocks, palette and size tags and hands it to
 * JavaStructureDecoder. encode always throws a ConversionException.
 */
package com.ralnomex.app.convert

/**
 * Java版模板 (.nbt NBT)
 * 解码用 blocks/palette，编码不支持
 */
object JAVASTRUCTURE : StructureCodec {
    override val name = "JAVASTRUCTURE"
    override val tag = DataType.NBT
    override val canEncode = false  // 不支持编码

    /**
     * Only the presence of the three keys is checked, not their types. decode does the type and
     * range checks and throws ConversionException on an invalid size or palette.
     */
    override fun verify(data: Any): Boolean {
        if (data !is Map<*, *>) return false
        return NbtParser.get(data, "blocks") != null &&
               NbtParser.get(data, "palette") != null &&
               NbtParser.get(data, "size") != null
    }

    override fun decode(data: Any): CommonStructure {
        @Suppress("UNCHECKED_CAST")
        return JavaStructureDecoder.decode(data as Map<String, Pair<Int, Any?>>)
    }

    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        throw ConversionException("JAVASTRUCTURE format does not support encoding")
    }
    override val defaultExtension = ".nbt"
}
