/*
 * JSON codec for TimeBuilder structures: verify checks the object's markers, decode passes it to
 * TimeBuilderDecoder and encode uses TimeBuilderEncoder.
 */
package com.ralnomex.app.convert

import org.json.JSONObject

object TIMEBUILDER_V1 : StructureCodec {
    override val name = "TIMEBUILDER_V1"
    override val tag = DataType.JSON
    override val canEncode = true
    override val defaultExtension = ".json"

    override fun verify(data: Any): Boolean {
        val obj = data as? JSONObject ?: return false
        // Accepts only a JSONObject whose version field equals TimeBuilder and that has a block
        // key.
        return obj.optString("version", "") == "TimeBuilder" && obj.has("block")
    }

    override fun decode(data: Any): CommonStructure {
        // The unchecked cast needs a JSONObject here.
        val obj = data as JSONObject
        return TimeBuilderDecoder.decode(obj)
    }

    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        return TimeBuilderEncoder.encode(structure, ignoreAir)
    }
}
