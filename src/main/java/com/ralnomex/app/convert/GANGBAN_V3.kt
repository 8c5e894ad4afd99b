/*
 * Exposes the GANGBAN_V3 JSON codec, recognised when the first element is an object with "name"
 * and the second is a string. Decoding and encoding go to the V3 routines of GangBanDecoder and
 * GangBanEncoder.
 */
package com.ralnomex.app.convert

import org.json.JSONArray

object GANGBAN_V3 : StructureCodec {
    override val name = "GANGBAN_V3"
    override val tag = DataType.JSON
    override val canEncode = true
    override val defaultExtension = ".json"
    override fun verify(data: Any): Boolean {
        if (data !is JSONArray) return false
        if (data.length() < 2) return false
        val firstElem = data.optJSONObject(0)
        val str = data.opt(1) as? String ?: ""
        // Element 1 must be a non-empty string; a missing or non-string element fails the check.
        return firstElem != null && firstElem.has("name") && str.isNotEmpty()
    }
    override fun decode(data: Any): CommonStructure = GangBanDecoder.decodeV3(data as JSONArray)
    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray = GangBanEncoder.encodeV3(structure, ignoreAir)
}
