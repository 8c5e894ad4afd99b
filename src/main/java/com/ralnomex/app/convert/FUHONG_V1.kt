/*
 * Decode-only codec for a JSON array of block entries: verify inspects only the first element,
 * decode passes the whole array to FuHongDecoder.decodeV1, and encode always throws
 * ConversionException.
 */
package com.ralnomex.app.convert

import org.json.JSONArray
import org.json.JSONException

/**
 * FuHong V1 format decoder (JSON array of block entries)
 */
object FUHONG_V1 : StructureCodec {
    override val name = "FUHONG_V1"
    override val tag = DataType.JSON
    override val canEncode = false
    override val defaultExtension = ".json"

    @Throws(JSONException::class)
    override fun verify(data: Any): Boolean {
        if (data !is JSONArray) return false
        if (data.length() == 0) return false
        // optJSONObject returns null when the first element is not a JSON object, so an array of
        // plain values fails verification instead of throwing.
        val first = data.optJSONObject(0)
        return first != null && first.has("name") && first.has("x") && first.get("x") is JSONArray
    }

    override fun decode(data: Any): CommonStructure {
        // The cast assumes verify accepted the data; any other type throws ClassCastException
        // here.
        return FuHongDecoder.decodeV1(data as JSONArray)
    }

    @Throws(ConversionException::class)
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        throw ConversionException("FUHONG_V1 format does not support encoding")
    }
}
