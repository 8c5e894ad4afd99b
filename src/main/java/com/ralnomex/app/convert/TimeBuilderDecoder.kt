/*
 * Builds a CommonStructure from TimeBuilder JSON in two passes over the block array: the first
 * collects every position to find the bounding box, and the second maps each entry's name and aux
 * through BlockMapper and places the block at each of its positions relative to the box's minimum
 * corner.
 */
package com.ralnomex.app.convert

import org.json.JSONArray
import org.json.JSONObject

object TimeBuilderDecoder {
    fun decode(root: JSONObject): CommonStructure {
        // A missing block array counts as empty, which yields an empty CommonStructure.
        val blocks = root.optJSONArray("block") ?: JSONArray()

        val positions = mutableListOf<Triple<Int, Int, Int>>()
        for (i in 0 until blocks.length()) {
            // Entries and positions of the wrong JSON type are skipped, and missing coordinates
            // read as 0.
            val block = blocks.optJSONObject(i) ?: continue
            val pos = block.optJSONArray("pos") ?: continue
            for (j in 0 until pos.length()) {
                val p = pos.optJSONArray(j) ?: continue
                positions.add(Triple(p.optInt(0), p.optInt(1), p.optInt(2)))
            }
        }

        if (positions.isEmpty()) return CommonStructure()

        // These reduces give the component-wise minimum corner; e.g. positions (2,5,1) and (0,7,3)
        // give start (0,5,1).
        val startX = positions.reduce { a, b -> Triple(minOf(a.first, b.first), minOf(a.second, b.second), minOf(a.third, b.third)) }.first
        val startY = positions.reduce { a, b -> Triple(minOf(a.first, b.first), minOf(a.second, b.second), minOf(a.third, b.third)) }.second
        val startZ = positions.reduce { a, b -> Triple(minOf(a.first, b.first), minOf(a.second, b.second), minOf(a.third, b.third)) }.third

        // The maximum corner for the example is (2,7,3), so the size is 3 x 3 x 3.
        val endX = positions.reduce { a, b -> Triple(maxOf(a.first, b.first), maxOf(a.second, b.second), maxOf(a.third, b.third)) }.first
        val endY = positions.reduce { a, b -> Triple(maxOf(a.first, b.first), maxOf(a.second, b.second), maxOf(a.third, b.third)) }.second
        val endZ = positions.reduce { a, b -> Triple(maxOf(a.first, b.first), maxOf(a.second, b.second), maxOf(a.third, b.third)) }.third

        // Long arithmetic stops the spans from overflowing when coordinates cover nearly the full
        // Int range.
        val w = endX.toLong() - startX + 1
        val h = endY.toLong() - startY + 1
        val l = endZ.toLong() - startZ + 1

        if (w > Int.MAX_VALUE || h > Int.MAX_VALUE || l > Int.MAX_VALUE) {
            throw ConversionException("TIMEBUILDER_V1 structure dimensions out of range")
        }
        val area = w * h
        // Area and volume are checked in Long before Int dimensions size the structure.
        if (area > Int.MAX_VALUE || area * l > Int.MAX_VALUE) {
            throw ConversionException("TIMEBUILDER_V1 structure volume out of range")
        }

        val structure = CommonStructure(intArrayOf(w.toInt(), h.toInt(), l.toInt()))
        // The absolute minimum corner is kept as origin because cells are stored zero-based.
        structure.origin = intArrayOf(startX, startY, startZ)
        structure.blockPalette.add(Block("minecraft:air", emptyMap()))

        for (i in 0 until blocks.length()) {
            val block = blocks.optJSONObject(i) ?: continue
            // A missing name falls back to minecraft:air and a missing aux to 0 before mapping.
            val name = block.optString("name", "minecraft:air")
            val aux = block.optInt("aux", 0)
            val (blockName, blockState) = BlockMapper.runawayDataValueTransforBlock(name, aux)
            val decodedBlock = Block(blockName, blockState)

            val pos = block.optJSONArray("pos") ?: continue
            for (j in 0 until pos.length()) {
                val p = pos.optJSONArray(j) ?: continue
                val x = p.optInt(0) - startX
                val y = p.optInt(1) - startY
                val z = p.optInt(2) - startZ
                structure.setBlock(x, y, z, decodedBlock)
            }
        }

        return structure
    }
}
