/*
 * Recognises the KBDX byte layout and passes decoding and encoding to KbdxDecoder and KbdxEncoder.
 */
package com.ralnomex.app.convert

import org.json.JSONObject

object KBDX : StructureCodec {
    override val name = "KBDX"; override val tag = DataType.BYTES; override val canEncode = true

    override fun verify(data: Any): Boolean {
        if (data !is ByteArray || data.size < 4) return false
        return try {
            // Reads a little-endian 32-bit count n from the first four bytes. The header then
            // spans 4 + n*20 bytes, and everything after it must parse as a UTF-8 JSON object. For
            // example, n = 2 puts the JSON at offset 44.
            val n = (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8) or
                    ((data[2].toInt() and 0xFF) shl 16) or ((data[3].toInt() and 0xFF) shl 24)
            if (data.size < 4 + n * 20) return false
            JSONObject(String(data.copyOfRange(4 + n * 20, data.size), Charsets.UTF_8))
            true
        } catch (_: Exception) { false }
    }

    override fun decode(data: Any) = KbdxDecoder.decode(data as ByteArray)
    override fun encode(structure: CommonStructure, ignoreAir: Boolean) = KbdxEncoder.encode(structure, ignoreAir)
    override val defaultExtension = ".kbdx"
}
