/*
 * Serializes a CommonStructure into TimeBuilder JSON grouped by block type. It scans every x, y, z
 * cell and looks up the cell's palette entry. Each cell's coordinates are added to one shared
 * object per distinct name and aux pair. The JSON text is returned as UTF-8 bytes.
 */
package com.ralnomex.app.convert

import org.json.JSONArray
import org.json.JSONObject

/** CommonStructure → TimeBuilder JSON (UTF-8 bytes) */
object TimeBuilderEncoder {

    fun encode(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        val json = JSONObject()
        json.put("version", "TimeBuilder")
        json.put("version_name", "TimeBuilder")
        json.put("version_number", 1)

        val blockMap = mutableMapOf<String, JSONObject>()  // key: "name:aux"

        for (x in 0 until cs.size[0])
            for (y in 0 until cs.size[1])
                for (z in 0 until cs.size[2]) {
                    val idx = cs.indexOf(x, y, z)
                    val bi = cs.blockIndex[idx]
                    // Cells whose index falls outside the palette, including negative values, are
                    // skipped instead of failing.
                    if (bi < 0 || bi >= cs.blockPalette.size) continue
                    val block = cs.blockPalette[bi]
                    if (ignoreAir && block.name == "minecraft:air") continue

                    // The key joins the name with the second part of dataValue, so stone with aux
                    // 0 and stone with aux 1 become two separate entries.
                    val key = "${block.name}:${block.dataValue.second}"
                    val entry = blockMap.getOrPut(key) {
                        JSONObject().apply {
                            put("name", block.name)
                            put("aux", block.dataValue.second)
                            put("pos", org.json.JSONArray())
                        }
                    }
                    entry.getJSONArray("pos").put(
                        JSONArray().apply {
                            put(x); put(y); put(z)
                        }
                    )
                }

        val blockArr = org.json.JSONArray()
        // mutableMapOf keeps insertion order, so entries appear in the order each key was first
        // met during the x, then y, then z scan.
        blockMap.values.forEach { blockArr.put(it) }
        json.put("block", blockArr)

        return json.toString().toByteArray(Charsets.UTF_8)
    }
}
