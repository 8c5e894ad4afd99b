/*
 * Codec for FuHong V3 JSON objects, decoding through FuHongDecoder.decodeV3 and encoding through
 * FuHongEncoder.encodeV3. It requires the same three top-level keys as FUHONG_V6, and the two are
 * told apart by Build_Info's ConvertVersion.
 */
package com.ralnomex.app.convert

import org.json.JSONException
import org.json.JSONObject

/**
 * FuHong V3 format codec (encode + decode)
 */
object FUHONG_V3 : StructureCodec {
    override val name = "FUHONG_V3"
    override val tag = DataType.JSON
    override val canEncode = true
    override val defaultExtension = ".json"

    override fun verify(data: Any): Boolean {
        if (data !is JSONObject) return false
        if (!data.has("BlocksList") || !data.has("FuHongBuild") || !data.has("Build_Info")) return false
        val info = data.optJSONObject("Build_Info")
        // A missing ConvertVersion defaults to 5, so absent or 5 stays V3 and only 6 is left to
        // V6; if Build_Info is not a JSON object, info is null and the data is accepted.
        if (info != null && info.optInt("ConvertVersion", 5) == 6) return false
        return true
    }

    override fun decode(data: Any): CommonStructure {
        return FuHongDecoder.decodeV3(data as JSONObject)
    }

    @Throws(JSONException::class)
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        return FuHongEncoder.encodeV3(structure, ignoreAir)
    }
}
