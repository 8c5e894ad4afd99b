/*
 * Registers a JSON-array structure codec that recognises input by its shape and passes decoding
 * and encoding to GangBanDecoder.decodeV6 and GangBanEncoder.encodeV6.
 */
package com.ralnomex.app.convert

import org.json.JSONArray
import org.json.JSONObject

object GANGBAN_V6 : StructureCodec {
    override val name = "GANGBAN_V6"; override val tag = DataType.JSON; override val canEncode = true

    /**
     * Accepts only arrays of three or more entries whose first and last entries are arrays and
     * whose second-to-last is an array or object; for example, [[],{},[]] passes.
     */
    override fun verify(data: Any) =
        data is JSONArray && data.length() >= 3 &&
        data.opt(0) is JSONArray && data.opt(data.length() - 1) is JSONArray &&
        (data.opt(data.length() - 2) is JSONArray || data.opt(data.length() - 2) is JSONObject)

    override fun decode(data: Any) = GangBanDecoder.decodeV6(data as JSONArray)
    override fun encode(structure: CommonStructure, ignoreAir: Boolean) = GangBanEncoder.encodeV6(structure, ignoreAir)
    override val defaultExtension = ".json"
}
