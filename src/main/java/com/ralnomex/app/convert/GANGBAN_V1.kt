/*
 * Exposes the GANGBAN_V1 JSON codec. verify recognises the layout by its two trailing objects, and
 * decode and encode hand off to GangBanDecoder.decodeV1 and GangBanEncoder.encodeV1.
 */
package com.ralnomex.app.convert

import org.json.JSONArray

object GANGBAN_V1 : StructureCodec {
    override val name = "GANGBAN_V1"
    override val tag = DataType.JSON
    override val canEncode = true
    override val defaultExtension = ".json"
    override fun verify(data: Any): Boolean {
        if (data !is JSONArray) return false
        if (data.length() < 2) return false
        val last = data.optJSONObject(data.length() - 1)
        val secondLast = data.optJSONObject(data.length() - 2)
        // Passes only when the last element is an object holding "list" and the one before it
        // holds both "start" and "end".
        return last != null && last.has("list") && secondLast != null && secondLast.has("start") && secondLast.has("end")
    }
    override fun decode(data: Any): CommonStructure = GangBanDecoder.decodeV1(data as JSONArray)
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray = GangBanEncoder.encodeV1(structure, ignoreAir)
}
