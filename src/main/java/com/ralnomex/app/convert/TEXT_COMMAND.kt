/*
 * Write-only codec that turns a structure into .txt command text through TextCommandEncoder;
 * decode always throws ConversionException and verify rejects all input.
 */
package com.ralnomex.app.convert

object TEXT_COMMAND : StructureCodec {
    override val name = "TEXT_COMMAND"
    override val tag = DataType.BYTES
    override val canEncode = true
    override val defaultExtension = ".txt"

    override fun decode(data: Any): CommonStructure {
        throw ConversionException("TEXT_COMMAND does not support decoding")
    }

    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        return TextCommandEncoder.encode(structure, ignoreAir)
    }

    override fun verify(data: Any): Boolean = false
}
