/*
 * Encode-only codec that turns a structure into bytes through FunctionCommandEncoder.encode,
 * tagged BYTES with a .zip default extension; decode always throws ConversionException.
 */
package com.ralnomex.app.convert

import java.io.IOException

/**
 * FUNCTION_COMMAND format encoder (encode-only, output as .zip)
 */
object FUNCTION_COMMAND : StructureCodec {
    override val name = "FUNCTION_COMMAND"
    override val tag = DataType.BYTES
    override val canEncode = true
    override val defaultExtension = ".zip"

    override fun verify(data: Any): Boolean {
        // Returning false for any input keeps this codec from ever claiming data to decode.
        return false // Encode-only format
    }

    @Throws(ConversionException::class)
    override fun decode(data: Any): CommonStructure {
        throw ConversionException("FUNCTION_COMMAND does not support decoding")
    }

    @Throws(ConversionException::class, IOException::class)
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        return FunctionCommandEncoder.encode(structure, ignoreAir)
    }
}
