/*
 * Turns a parsed litematic NBT root into a CommonStructure in three passes. The first pass over
 * Regions merges every region's Position and Size into one bounding box, and rejects any box whose
 * volume does not fit in an Int. The second pass maps each region's palette into the shared
 * deduplicated palette and unpacks its bit-packed BlockStates into blockIndex. Cells whose block
 * is flagged by GetWaterTag also get the water index in containIndex. The last pass attaches block
 * entity NBT to placed blocks that have one.
 */
package com.ralnomex.app.convert

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.log2

object LitematicDecoder {

    /**
     * Accepts either an int array or a compound holding numeric x, y and z; any other shape gives
     * null, and the caller then skips the region.
     */
    private fun readVec3(reg: Map<String, Pair<Int, Any?>>, key: String): IntArray? {
        val v = NbtParser.get(reg, key) ?: return null
        if (v is IntArray) return v
        if (v is Map<*, *>) {
            val x = NbtParser.get(v, "x") as? Number ?: return null
            val y = NbtParser.get(v, "y") as? Number ?: return null
            val z = NbtParser.get(v, "z") as? Number ?: return null
            return intArrayOf(x.toInt(), y.toInt(), z.toInt())
        }
        return null
    }

    /**
     * Throws ConversionException for missing regions, bounds that do not fit in an Int, too-short
     * BlockStates or palette indices out of range.
     */
    fun decode(root: Map<String, Pair<Int, Any?>>): CommonStructure {
        val regions = NbtParser.child(root, "Regions") ?: emptyMap()
        if (regions.isEmpty()) throw ConversionException("Litematic has no regions")

        var minX = Int.MAX_VALUE; var minY = Int.MAX_VALUE; var minZ = Int.MAX_VALUE
        var maxX = Int.MIN_VALUE; var maxY = Int.MIN_VALUE; var maxZ = Int.MIN_VALUE

        // Regions lacking a readable Position or Size are skipped here, and again in the fill pass
        // below.
        for ((_, v) in regions) {
            val region = v.second as? Map<String, Pair<Int, Any?>> ?: continue
            val pos = readVec3(region, "Position") ?: continue
            val size = readVec3(region, "Size") ?: continue
            val coords = listOf("x", "y", "z")
            for (i in coords) {
                val idx = when (i) { "x" -> 0; "y" -> 1; else -> 2 }
                val p = pos.getOrNull(idx) ?: continue
                val s = size.getOrNull(idx) ?: continue
                // A negative size extends backwards from the position: p=10, s=-3 covers 8..10,
                // while s=3 covers 10..12; Long math keeps p+s from wrapping.
                val startL = if (s < 0) p.toLong() + s + 1 else p.toLong()
                val endL = if (s < 0) p.toLong() else p.toLong() + s - 1
                // With s=0 the start is p and the end is p-1, so that axis adds nothing to the
                // box.
                if (startL < Int.MIN_VALUE || endL > Int.MAX_VALUE) {
                    throw ConversionException("Litematic region bounds are invalid")
                }
                val start = startL.toInt()
                val end = endL.toInt()
                when (i) {
                    "x" -> { minX = minOf(minX, start); maxX = maxOf(maxX, end) }
                    "y" -> { minY = minOf(minY, start); maxY = maxOf(maxY, end) }
                    "z" -> { minZ = minOf(minZ, start); maxZ = maxOf(maxZ, end) }
                }
            }
        }

        // If no region was usable, the bounds are still MAX_VALUE and MIN_VALUE, so each width
        // becomes about -4.29e9 and the range check below throws.
        val dimWL = maxX.toLong() - minX + 1
        val dimHL = maxY.toLong() - minY + 1
        val dimLL = maxZ.toLong() - minZ + 1
        val maxInt = Int.MAX_VALUE.toLong()
        if (dimWL !in 0..maxInt || dimHL !in 0..maxInt || dimLL !in 0..maxInt) {
            throw ConversionException("Litematic region bounds are invalid")
        }
        val area = dimWL * dimHL
        // Both the plane area and the full volume must fit in an Int, because one flat index
        // covers every cell.
        if (area > maxInt || area * dimLL > maxInt) {
            throw ConversionException("Litematic region bounds are invalid")
        }

        val dimW = dimWL.toInt()
        val dimH = dimHL.toInt()
        val dimL = dimLL.toInt()

        val cs = CommonStructure(intArrayOf(dimW, dimH, dimL))
        cs.origin = intArrayOf(minX, minY, minZ)
        // Air is added before any region palette entry.
        cs.blockPalette.add(Block("minecraft:air", emptyMap()))
        InsertWater(cs.blockPalette)
        GetWaterTag(cs.blockPalette)

        for ((_, v) in regions) {
            val region = v.second as? Map<String, Pair<Int, Any?>> ?: continue
            val pos = readVec3(region, "Position") ?: continue
            val size = readVec3(region, "Size") ?: continue
            val statePal = NbtParser.get(region, "BlockStatePalette") as? List<*> ?: continue
            @Suppress("UNCHECKED_CAST")
            val states = NbtParser.get(region, "BlockStates") as? LongArray ?: longArrayOf()

            // sx = abs(size[0]), sy = abs(size[1]), sz = abs(size[2])
            // Position picks min of raw values for each axis
            var sx = 0; var sy = 0; var sz = 0
            // The region's minimum corner per axis, using the same negative-size rule as the
            // bounds pass.
            var ox = 0; var oy = 0; var oz = 0
            val axesOrder = listOf("x", "y", "z")
            for ((i, a) in axesOrder.withIndex()) {
                val p = pos.getOrNull(i) ?: continue
                val s = size.getOrNull(i) ?: continue
                val o = if (s < 0) p + s + 1 else p
                when (a) {
                    "x" -> { sx = abs(s); ox = o }
                    "y" -> { sy = abs(s); oy = o }
                    "z" -> { sz = abs(s); oz = o }
                }
            }

            // Build palette index map
            val palMap = IntArray(statePal.size)
            // palMap maps each region-local palette slot to its index in the shared palette.
            for (si in statePal.indices) {
                val st = statePal[si] as Map<String, Pair<Int, Any?>>
                // An entry without a Name is treated as air.
                val name = NbtParser.get(st, "Name")?.toString() ?: "minecraft:air"
                val props = NbtParser.child(st, "Properties")

                val propsMap = mutableMapOf<String, Any>()
                if (props != null) {
                    for ((pk, pv) in props) {
                        // Byte tags become booleans, int tags become Ints, and every other tag is
                        // kept as its string form.
                        propsMap[pk] = when (pv.first) {
                            NbtTags.BYTE -> (pv.second as Number).toInt() != 0
                            NbtTags.INT -> (pv.second as Number).toInt()
                            else -> pv.second.toString()
                        }
                    }
                }
                val (mappedName, mappedProps, mappedWaterlogged) = BlockMapper.jeTransforBeBlock(name, propsMap)
                val block = Block(mappedName, mappedProps, mappedWaterlogged)
                // Relies on Block equality, so a state that maps to an existing block, even from
                // another region, reuses that block's index instead of adding a duplicate.
                val existIdx = cs.blockPalette.indexOf(block)
                if (existIdx >= 0) {
                    palMap[si] = existIdx
                } else {
                    palMap[si] = cs.blockPalette.size
                    cs.blockPalette.add(block)
                }
            }
            // Called after this region's blocks are added, so the water flags cover the new
            // palette indices.
            val waterTag = GetWaterTag(cs.blockPalette)
            val waterIdx = InsertWater(cs.blockPalette)

            // Unpack BlockStates
            val bpe = maxOf(2, ceil(log2(statePal.size.toDouble())).toInt())
            val mask = (1L shl bpe) - 1L
            val total = sx * sz * sy
            if (total > 0) {
                // Rounds the bit count up to whole longs, for example 1000 cells at 3 bits are
                // 3000 bits, so 47 longs.
                val neededLongs = (total.toLong() * bpe + 63) / 64
                if (states.size.toLong() < neededLongs) {
                    throw ConversionException("Litematic BlockStates are too short")
                }
            }

            var lx = 0; var lz = 0; var ly = 0
            // Cells are stored with x changing fastest, then z, then y.
            for (i in 0 until total) {
                val startBit = i.toLong() * bpe
                val startLong = (startBit / 64).toInt()
                val endLong = (((i.toLong() + 1) * bpe - 1) / 64).toInt()
                val startOffset = (startBit % 64).toInt()

                val value: Long
                // An entry can straddle two longs: with 3 bits, entry 21 starts at bit 63, so bit
                // 63 of long 0 joins the low 2 bits of long 1, shifted left by 1.
                if (startLong == endLong) {
                    value = (states[startLong] ushr startOffset) and mask
                } else {
                    val lowBits = 64 - startOffset
                    value = ((states[startLong] ushr startOffset) or (states[endLong] shl lowBits)) and mask
                }

                // Packed values can exceed the palette size when it is not a power of two, so they
                // are range-checked before the lookup.
                if (value < 0 || value >= palMap.size) {
                    throw ConversionException("Litematic block state index out of palette range")
                }
                val paletteIdx = palMap[value.toInt()]
                // Map to global coords, then to CommonStructure index with pre-computed dims
                val globalIdx = ((ox - minX + lx) * dimH + (oy - minY + ly)) * dimL + (oz - minZ + lz)
                // Cells that fall outside the array are dropped without error.
                if (globalIdx in cs.blockIndex.indices) {
                    cs.blockIndex[globalIdx] = paletteIdx
                    if (paletteIdx < waterTag.size && waterTag[paletteIdx] != 0) {
                        cs.containIndex[globalIdx] = waterIdx
                    }
                }

                // Steps lx, then lz, then ly, in the same order the packed data uses.
                lx++
                if (lx >= sx) { lz++; lx = 0 }
                if (lz >= sz) { ly++; lz = 0 }
            }
        }

        // Block entity generation pass
        val nbtFlag = IntArray(cs.blockPalette.size) { idx ->
            if (BlockEntity.getNbtUID(cs.blockPalette[idx].name) != null) 1 else 0
        }
        // The has-NBT check is made once per palette entry in nbtFlag, so each cell only needs an
        // array lookup here.
        for (i in cs.blockIndex.indices) {
            val bIdx = cs.blockIndex[i]
            if (bIdx < 0 || bIdx >= nbtFlag.size || nbtFlag[bIdx] == 0) continue
            val nbt = BlockEntity.generateBlockEntityNBT(cs.blockPalette[bIdx].name)
            if (nbt != null) {
                cs.blockNbt[i] = nbt
            }
        }

        return cs
    }
}
