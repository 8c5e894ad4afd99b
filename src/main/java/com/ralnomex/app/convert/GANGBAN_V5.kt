package com.ralnomex.app.convert

import org.json.JSONArray

object GANGBAN_V5 : StructureCodec {
    override val name = "GANGBAN_V5"
    override val tag = DataType.JSON
    override val canEncode = true
    override val defaultExtension = ".json"
    override fun verify(data: Any): Boolean {
        if (data !is JSONArray) return false
        if (data.length() < 3) return false
        val firstBlock = data.opt(0)
        val lastArray = data.opt(data.length() - 1)
        val secondLastObj = data.optJSONObject(data.length() - 2)
        // Three or more elements keep the leading block array, the ep object and the final name
        // array at separate positions.
        return firstBlock is JSONArray && lastArray is JSONArray && secondLastObj != null && secondLastObj.has("ep")
    }
    override fun decode(data: Any): CommonStructure = GangBanDecoder.decodeV5(data as JSONArray)
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray = GangBanEncoder.encodeV5(structure, ignoreAir)
}
