/*
 * Exposes the GANGBAN_V4 JSON codec. Decoding and encoding go to the V4 routines of GangBanDecoder
 * and GangBanEncoder.
 */
package com.ralnomex.app.convert

import org.json.JSONArray

object GANGBAN_V4 : StructureCodec {
    override val name = "GANGBAN_V4"
    override val tag = DataType.JSON
    override val canEncode = true
    override val defaultExtension = ".json"
    override fun verify(data: Any): Boolean {
        if (data !is JSONArray) return false
        if (data.length() < 2) return false
        val firstElem = data.optJSONObject(0)
        val secondElem = data.optJSONArray(1)
        // Requires a "name" object first and a non-empty array second whose first entry is a
        // String; GANGBAN_V3 instead expects element 1 to be a string itself.
        return firstElem != null && firstElem.has("name") && secondElem != null && secondElem.length() > 0 && secondElem.get(0) is String
    }
    override fun decode(data: Any): CommonStructure = GangBanDecoder.decodeV4(data as JSONArray)
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray = GangBanEncoder.encodeV4(structure, ignoreAir)
}
