/*
 * Writes every cell of a CommonStructure as a JSON object with name, aux and absolute x, y, z, and
 * returns the array's UTF-8 text. The loops run x outermost and z innermost, and cells with a bad
 * palette index are skipped.
 */
package com.ralnomex.app.convert

import org.json.JSONArray
import org.json.JSONObject

/**
 * RUNAWAY 格式编码器
 * 将 CommonStructure 编码为 JSON 数组格式
 */
object RunAwayEncoder {

    fun encode(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        val arr = JSONArray()
        for (x in 0 until cs.size[0]) {
            for (y in 0 until cs.size[1]) {
                for (z in 0 until cs.size[2]) {
                    val idx = cs.indexOf(x, y, z)
                    val blockIdx = cs.blockIndex[idx]
                    // A palette index that is negative or past the end of the palette leaves the
                    // cell out instead of failing.
                    if (blockIdx < 0 || blockIdx >= cs.blockPalette.size) continue
                    val block = cs.blockPalette[blockIdx]
                    if (ignoreAir && block.name == "minecraft:air") continue

                    val obj = JSONObject()
                    obj.put("name", block.name)
                    obj.put("aux", block.dataValue.second)
                    // Adding origin back reverses the decoder's shift to zero-based coordinates.
                    obj.put("x", cs.origin[0] + x)
                    obj.put("y", cs.origin[1] + y)
                    obj.put("z", cs.origin[2] + z)
                    arr.put(obj)
                }
            }
        }
        return arr.toString().toByteArray(Charsets.UTF_8)
    }
}
