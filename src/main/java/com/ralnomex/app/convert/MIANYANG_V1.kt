/*
 * Adapts a JSONObject layout to StructureCodec, passing decoding to MianYangDecoder.decodeV1 and
 * encoding to MianYangEncoder.encodeV1.
 */
package com.ralnomex.app.convert

import org.json.JSONObject

object MIANYANG_V1 : StructureCodec {
    override val name: String = "MIANYANG_V1"
    override val tag: DataType = DataType.JSON
    override val canEncode: Boolean = true
    override val defaultExtension: String = ".json"

    /**
     * The totalBlocks key tells this layout apart from V2, which has totB instead.
     */
    override fun verify(data: Any): Boolean {
        if (data !is JSONObject) return false
        return data.has("chunkedBlocks") &&
                data.has("namespaces") &&
                data.has("totalBlocks")
    }

    override fun decode(data: Any): CommonStructure {
        data as JSONObject
        return MianYangDecoder.decodeV1(data)
    }

    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        return MianYangEncoder.encodeV1(structure, ignoreAir)
    }
}
