package com.ralnomex.app.convert

/**
 * SCHEM V2 格式编解码器
 *
 * 格式描述：NBT 标签，包含 Version、Width、Height、Length、Blocks 字段
 */
object SCHEM_V2 : StructureCodec {
    override val name = "SCHEM_V2"
    override val tag = DataType.NBT
    override val canEncode = false
    override val defaultExtension = ".schem"

    /**
     * 验证数据是否为 SCHEM V2 格式
     * 检查是否包含 Version、Width、Height、Length、Blocks 字段
     */
    override fun verify(data: Any): Boolean {
        if (data !is Map<*, *>) return false
        return NbtParser.get(data, "Version") != null
                && NbtParser.get(data, "Width") != null
                && NbtParser.get(data, "Height") != null
                && NbtParser.get(data, "Length") != null
                && NbtParser.get(data, "Blocks") != null
    }

    /**
     * 将 SCHEM V2 数据解码为 CommonStructure
     */
    override fun decode(data: Any): CommonStructure {
        return SchemDecoder.decodeV2(data as Map<String, Pair<Int, Any?>>)
    }

    /**
     * SCHEM V2 格式不支持编码
     */
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        throw ConversionException("SCHEM_V2 format does not support encoding")
    }
}
