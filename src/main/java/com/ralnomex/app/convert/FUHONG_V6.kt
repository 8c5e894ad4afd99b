/*
 * Codec for FuHong V6 JSON objects, decoding through FuHongDecoder.decodeV6 and encoding through
 * FuHongEncoder.encodeV6, distinguished from FUHONG_V3 by Build_Info's ConvertVersion.
 */
package com.ralnomex.app.convert

import org.json.JSONException
import org.json.JSONObject

/**
 * FuHong V6 format codec (encode + decode)
 */
object FUHONG_V6 : StructureCodec {
    override val name = "FUHONG_V6"
    override val tag = DataType.JSON
    override val canEncode = true
    override val defaultExtension = ".json"

    override fun verify(data: Any): Boolean {
        if (data !is JSONObject) return false
        if (!data.has("BlocksList") || !data.has("FuHongBuild") || !data.has("Build_Info")) return false
        val info = data.optJSONObject("Build_Info")
        // Exactly the inverse of FUHONG_V3's check, so any object with the three keys is claimed
        // by one of them: Build_Info must be an object and ConvertVersion exactly 6, while absent
        // defaults to 5 and is rejected.
        return info != null && info.optInt("ConvertVersion", 5) == 6
    }

    override fun decode(data: Any): CommonStructure {
        return FuHongDecoder.decodeV6(data as JSONObject)
    }

    @Throws(JSONException::class)
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        return FuHongEncoder.encodeV6(structure, ignoreAir)
    }
}
