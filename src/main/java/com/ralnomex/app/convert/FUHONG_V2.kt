/*
 * Decode-only codec for FuHong V2 JSON objects, accepted when both Build_Info and
 * FuHongBuild_FinalFormat keys exist; decode hands them to FuHongDecoder.decodeV2 and encode
 * always throws.
 */
package com.ralnomex.app.convert

import org.json.JSONObject

/**
 * FuHong V2 format decoder
 */
object FUHONG_V2 : StructureCodec {
    override val name = "FUHONG_V2"
    override val tag = DataType.JSON
    override val canEncode = false
    override val defaultExtension = ".json"

    override fun verify(data: Any): Boolean {
        if (data !is JSONObject) return false
        // Only the presence of the keys is checked, not their value types.
        return data.has("Build_Info") && data.has("FuHongBuild_FinalFormat")
    }

    override fun decode(data: Any): CommonStructure {
        return FuHongDecoder.decodeV2(data as JSONObject)
    }

    @Throws(ConversionException::class)
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        throw ConversionException("FUHONG_V2 format does not support encoding")
    }
}
