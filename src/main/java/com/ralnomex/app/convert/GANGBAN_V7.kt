/*
 * Handles a zlib-compressed form of the same JSON array shape. Input bytes are inflated and parsed
 * as a JSON array before checking or decoding, and encoding compresses the GangBanEncoder.encodeV7
 * output. verify and decode each inflate and parse on their own, so an input that has passed
 * verify is decompressed a second time.
 */
package com.ralnomex.app.convert

import org.json.JSONArray
import org.json.JSONObject

object GANGBAN_V7 : StructureCodec {
    override val name = "GANGBAN_V7"; override val tag = DataType.BYTES; override val canEncode = true

    override fun verify(data: Any): Boolean {
        if (data !is ByteArray) return false
        // Any failure to inflate or parse, including text that is not a JSON array, makes verify
        // return false instead of throwing.
        return try {
            val decompressed = Codecs.decompressZlib(data)
            // String(bytes) decodes with the platform default charset.
            val arr = JSONArray(String(decompressed))
            arr.length() >= 3 && arr.opt(0) is JSONArray && arr.opt(arr.length() - 1) is JSONArray &&
            (arr.opt(arr.length() - 2) is JSONArray || arr.opt(arr.length() - 2) is JSONObject)
        } catch (_: Exception) { false }
    }

    override fun decode(data: Any): CommonStructure {
        val decompressed = Codecs.decompressZlib(data as ByteArray)
        val arr = JSONArray(String(decompressed))
        return GangBanDecoder.decodeV7(arr)
    }

    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        val json = GangBanEncoder.encodeV7(structure, ignoreAir)
        return Codecs.compressZlib(json)
    }
    override val defaultExtension = ".json"
}
