/*
 * Handles the V3 layout, which arrives as raw bytes holding zlib-compressed UTF-8 JSON. Once
 * decompressed and parsed, it is checked for the same keys as V2 before decoding.
 * MianYangEncoder.encodeV3 builds the bytes that are compressed on encode.
 */
package com.ralnomex.app.convert

import org.json.JSONObject

object MIANYANG_V3 : StructureCodec {
    override val name: String = "MIANYANG_V3"
    override val tag: DataType = DataType.BYTES
    override val canEncode: Boolean = true
    override val defaultExtension: String = ".json"

    // Decompress zlib, then check for chunkedBlocks, namespaces, totB
    override fun verify(data: Any): Boolean {
        if (data !is ByteArray) return false
        // Any decompression or JSON parse failure is caught and means the data is not this format,
        // so detection never throws.
        return try {
            val raw = Codecs.decompressZlib(data)
            val json = JSONObject(String(raw, Charsets.UTF_8))
            json.has("chunkedBlocks") && json.has("namespaces") && json.has("totB")
        } catch (_: Exception) {
            false
        }
    }

    // Decompress zlib, then parse the JSON
    override fun decode(data: Any): CommonStructure {
        // Unlike verify, decode does not catch exceptions, so bad zlib data or JSON here
        // propagates to the caller.
        val bytes = data as ByteArray
        val raw = Codecs.decompressZlib(bytes)
        val json = JSONObject(String(raw, Charsets.UTF_8))
        return MianYangDecoder.decodeV3(json)
    }

    // Build the JSON, then compress it with zlib
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        val rawJson = MianYangEncoder.encodeV3(structure, ignoreAir)
        return Codecs.compressZlib(rawJson)
    }
}
