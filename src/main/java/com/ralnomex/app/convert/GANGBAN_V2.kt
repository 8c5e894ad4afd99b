/*
 * Exposes the GANGBAN_V2 JSON codec, recognised by its first and last objects. Decoding and
 * encoding go to the V2 routines of GangBanDecoder and GangBanEncoder.
 */
package com.ralnomex.app.convert

import org.json.JSONArray

object GANGBAN_V2 : StructureCodec {
    override val name = "GANGBAN_V2"
    override val tag = DataType.JSON
    override val canEncode = true
    override val defaultExtension = ".json"
    override fun verify(data: Any): Boolean {
        if (data !is JSONArray) return false
        if (data.length() < 2) return false
        val lastObj = data.optJSONObject(data.length() - 1)
        val firstObj = data.optJSONObject(0)
        // The first element must be an object with "p" and "id", and the last must be an object
        // with "list".
        return lastObj != null && lastObj.has("list") && firstObj != null && firstObj.has("p") && firstObj.has("id")
    }
    override fun decode(data: Any): CommonStructure = GangBanDecoder.decodeV2(data as JSONArray)
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray = GangBanEncoder.encodeV2(structure, ignoreAir)
}
