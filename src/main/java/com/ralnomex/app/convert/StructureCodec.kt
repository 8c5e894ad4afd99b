package com.ralnomex.app.convert

/**
 * 结构格式编解码器：verify 判断已解析的数据（NBT、JSON 或字节）是否属于本格式。
 */
interface StructureCodec {
    val name: String
    val tag: DataType
    val canEncode: Boolean
    val defaultExtension: String

    fun verify(data: Any): Boolean
    fun decode(data: Any): CommonStructure
    fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray
}
