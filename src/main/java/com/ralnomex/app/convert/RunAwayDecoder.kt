/*
 * Turns a RUNAWAY JSON array into a CommonStructure in two passes. The first pass collects
 * coordinates to size a bounding box. The second shifts each entry to zero-based coordinates and
 * stores the block mapped from its name and aux. Non-object elements are skipped both times.
 */
package com.ralnomex.app.convert

import org.json.JSONArray

/**
 * RUNAWAY 格式解码器
 * 将 JSON 数组格式的方块数据解码为 CommonStructure
 */
object RunAwayDecoder {

    fun decode(arr: JSONArray): CommonStructure {
        // 收集所有方块坐标
        val coords = mutableListOf<Triple<Int, Int, Int>>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            coords.add(Triple(obj.optInt("x"), obj.optInt("y"), obj.optInt("z")))
        }
        if (coords.isEmpty()) return CommonStructure()

        // 计算边界
        val minX = coords.minOf { it.first }
        val minY = coords.minOf { it.second }
        val minZ = coords.minOf { it.third }
        val maxX = coords.maxOf { it.first }
        val maxY = coords.maxOf { it.second }
        val maxZ = coords.maxOf { it.third }

        // Long arithmetic keeps, for example, minX -2000000000 and maxX 2000000000 from wrapping,
        // so the width 4000000001 is caught and rejected.
        val sizeX = maxX.toLong() - minX + 1
        val sizeY = maxY.toLong() - minY + 1
        val sizeZ = maxZ.toLong() - minZ + 1
        if (sizeX > Int.MAX_VALUE || sizeY > Int.MAX_VALUE || sizeZ > Int.MAX_VALUE) {
            throw ConversionException("RUNAWAY structure is too large")
        }
        val areaXY = sizeX * sizeY
        // The cell count must fit an Int too: 2000 × 2000 × 1000 passes each axis check but fails
        // here.
        if (areaXY > Int.MAX_VALUE || areaXY * sizeZ > Int.MAX_VALUE) {
            throw ConversionException("RUNAWAY structure is too large")
        }

        val cs = CommonStructure(size = intArrayOf(sizeX.toInt(), sizeY.toInt(), sizeZ.toInt()))
        // Keeping the minimum corner as origin lets the encoder restore absolute positions; x
        // values 5 and 7 become local 0 and 2.
        cs.origin = intArrayOf(minX, minY, minZ)
        cs.blockPalette.add(Block("minecraft:air", emptyMap()))

        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val name = obj.optString("name", "minecraft:air")
            val aux = obj.optInt("aux", 0)
            val x = obj.optInt("x") - minX
            val y = obj.optInt("y") - minY
            val z = obj.optInt("z") - minZ

            val (blockName, states) = BlockMapper.runawayDataValueTransforBlock(name, aux)
            cs.setBlock(x, y, z, Block(blockName, states))
        }

        return cs
    }
}
