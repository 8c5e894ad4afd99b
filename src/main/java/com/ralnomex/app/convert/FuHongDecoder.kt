/*
 * Converts JSON structure descriptions in several layouts into a CommonStructure. Each decoder
 * makes two passes over the same data. The first pass collects every block coordinate to find the
 * minimum and maximum corners. The second creates a structure sized to that box, with its origin
 * at the minimum corner and air as the first palette entry, and places each block at its
 * coordinate minus that corner. Legacy name and aux pairs go through
 * BlockMapper.runawayDataValueTransforBlock, and V2 and V3 also attach block entity NBT, with V3
 * adding entities too.
 */
package com.ralnomex.app.convert

import org.json.JSONArray
import org.json.JSONObject

/**
 * FuHong 结构解码器 — V1/V2/V3/V6 格式解码。
 */
object FuHongDecoder {

    /** V1 格式 */
    fun decodeV1(arr: JSONArray): CommonStructure {
        // The first pass records coordinates only, so the bounding box is known before the
        // structure is allocated.
        val entries = mutableListOf<Triple<Int, Int, Int>>() // x, y, z
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // Each coordinate is the first element of its JSON array, and an empty array reads as
            // 0. An entry lacking any of the x, y or z arrays is skipped in both passes, so it
            // neither widens the bounds nor gets placed.
            val x = obj.optJSONArray("x")?.optInt(0) ?: continue
            val y = obj.optJSONArray("y")?.optInt(0) ?: continue
            val z = obj.optJSONArray("z")?.optInt(0) ?: continue
            entries.add(Triple(x, y, z))
        }
        // With no usable entry there are no bounds, so an empty default structure is returned
        // before reduce runs on an empty list, which would throw.
        if (entries.isEmpty()) return CommonStructure()

        val minCorner = entries.reduce { acc, e -> Triple(minOf(acc.first, e.first), minOf(acc.second, e.second), minOf(acc.third, e.third)) }
        val maxCorner = entries.reduce { acc, e -> Triple(maxOf(acc.first, e.first), maxOf(acc.second, e.second), maxOf(acc.third, e.third)) }
        // Size is inclusive at both ends: x values 5 and 7 give 7 - 5 + 1 = 3 columns.
        val size = intArrayOf(maxCorner.first - minCorner.first + 1, maxCorner.second - minCorner.second + 1, maxCorner.third - minCorner.third + 1)
        val s = CommonStructure(size)
        s.origin = intArrayOf(minCorner.first, minCorner.second, minCorner.third)
        // Air is seeded as the first palette entry before any block is placed.
        s.blockPalette.add(Block("minecraft:air", emptyMap()))

        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // A missing name defaults to air and a missing aux to 0, before both are mapped to a
            // resolved name and a state map.
            val name = obj.optString("name", "minecraft:air")
            val aux = obj.optInt("aux", 0)
            val x = obj.optJSONArray("x")?.optInt(0) ?: continue
            val y = obj.optJSONArray("y")?.optInt(0) ?: continue
            val z = obj.optJSONArray("z")?.optInt(0) ?: continue
            val (resolvedName, stateMap) = BlockMapper.runawayDataValueTransforBlock(name, aux)
            // Subtracting the minimum corner makes local coordinates start at 0: with origin x 5,
            // a block at x 6 lands at local x 1.
            s.setBlock(x - minCorner.first, y - minCorner.second, z - minCorner.third, Block(resolvedName, stateMap))
        }
        return s
    }

    /** V2 格式 — FuHongBuild_FinalFormat */
    fun decodeV2(root: JSONObject): CommonStructure {
        // A missing key gives an empty array, so the decoder falls through to the empty structure.
        val buildList = root.optJSONArray("FuHongBuild_FinalFormat") ?: JSONArray()
        // 先计算坐标边界
        val allCoords = mutableListOf<Triple<Int, Int, Int>>()
        for (i in 0 until buildList.length()) {
            val chunkObj = buildList.optJSONObject(i) ?: continue
            val block = chunkObj.optJSONArray("block") ?: continue
            for (k in 0 until block.length()) {
                val bk = block.optJSONObject(k) ?: continue
                val xArr = bk.optJSONArray("x") ?: continue
                for (j in 0 until xArr.length()) {
                    val x = xArr.optInt(j)
                    // In this bounds pass a missing y or z array reads as 0, whereas the placement
                    // pass skips any group lacking either array.
                    val y = bk.optJSONArray("y")?.optInt(j) ?: 0
                    val z = bk.optJSONArray("z")?.optInt(j) ?: 0
                    allCoords.add(Triple(x, y, z))
                }
            }
        }
        if (allCoords.isEmpty()) return CommonStructure()

        val minCorner = allCoords.reduce { acc, e -> Triple(minOf(acc.first, e.first), minOf(acc.second, e.second), minOf(acc.third, e.third)) }
        val maxCorner = allCoords.reduce { acc, e -> Triple(maxOf(acc.first, e.first), maxOf(acc.second, e.second), maxOf(acc.third, e.third)) }
        val size = intArrayOf(maxCorner.first - minCorner.first + 1, maxCorner.second - minCorner.second + 1, maxCorner.third - minCorner.third + 1)
        val s = CommonStructure(size)
        s.origin = intArrayOf(minCorner.first, minCorner.second, minCorner.third)
        s.blockPalette.add(Block("minecraft:air", emptyMap()))

        for (i in 0 until buildList.length()) {
            val chunkObj = buildList.optJSONObject(i) ?: continue
            val block = chunkObj.optJSONArray("block") ?: continue
            for (k in 0 until block.length()) {
                val bk = block.optJSONObject(k) ?: continue
                // Each group shares one name under key n and lists parallel x, y and z arrays,
                // where index j is one block; the optional a array gives per-block aux, defaulting
                // to 0.
                val name = bk.optString("n", "minecraft:air")
                val xArr = bk.optJSONArray("x") ?: continue
                val yArr = bk.optJSONArray("y") ?: continue
                val zArr = bk.optJSONArray("z") ?: continue
                val aArr = bk.optJSONArray("a")

                // Block entity data is read from key c, or from d when c is absent. Only a
                // JSONArray is indexed per block; any other value yields no cell.
                val cdata = bk.opt("c") ?: bk.opt("d")

                for (j in 0 until xArr.length()) {
                    val gx = xArr.optInt(j) - minCorner.first
                    val gy = yArr.optInt(j) - minCorner.second
                    val gz = zArr.optInt(j) - minCorner.third
                    val aux = aArr?.optInt(j) ?: 0
                    val (resolvedName, stateMap) = BlockMapper.runawayDataValueTransforBlock(name, aux)
                    val block = Block(resolvedName, stateMap)
                    s.setBlock(gx, gy, gz, block)

                    // 方块实体数据
                    val cell = cdata?.let {
                        when (it) {
                            is JSONArray -> it.opt(j)
                            else -> null
                        }
                    }
                    cell?.let {
                        when {
                            // A cell object with key d holds container contents. The container
                            // template is chosen from the raw group name, not the resolved one,
                            // and nothing is written when the template call returns null.
                            it is JSONObject && it.has("d") -> {
                                BlockEntity.generateContainerNBT(name)?.let { n ->
                                    val dArr = it.optJSONArray("d") ?: JSONArray()
                                    for (m in 0 until dArr.length()) {
                                        val itemEntry = dArr.optJSONObject(m) ?: continue
                                        // Item names without the minecraft: namespace get it
                                        // prefixed, so chest becomes minecraft:chest.
                                        val itemName = itemEntry.optString("name", "").let { n -> if (n.startsWith("minecraft:")) n else "minecraft:$n" }
                                        // Each item is a map of tag-typed values; count defaults
                                        // to 1, damage to 1 and slot to 0.
                                        val item = linkedMapOf<String, Any?>(
                                            "Name" to Pair(NbtTags.STRING, itemName),
                                            "Count" to Pair(NbtTags.BYTE, itemEntry.optInt("count", 1)),
                                            "Damage" to Pair(NbtTags.SHORT, itemEntry.optInt("damage", 1)),
                                            "Slot" to Pair(NbtTags.BYTE, itemEntry.optInt("slot", 0)),
                                            "Block" to Pair(NbtTags.COMPOUND, Block(itemName, 0).toNbt()),
                                        )
                                        // Items are appended only when the template holds a
                                        // mutable list under Items; otherwise they are dropped
                                        // without error.
                                        @Suppress("UNCHECKED_CAST")
                                        (n["Items"]?.second as? MutableList<Any?>)?.add(item)
                                    }
                                    s.setBlockNBT(gx, gy, gz, n)
                                }
                            }
                            // A cell array is read as command block data in the order command,
                            // tick delay, auto flag, custom name; any nonzero auto value means
                            // true.
                            it is JSONArray -> {
                                val command = it.optString(0)
                                val custom = it.optString(3, "")
                                val tickdelay = it.optInt(1, 0)
                                val auto = it.optInt(2, 0) != 0
                                // Conditional mode comes from the resolved block's conditional_bit
                                // state, so it depends on what BlockMapper produced for this aux
                                // value.
                                val conditional = block.states["conditional_bit"] == true
                                // The version passed is 38 when ExecuteTest matches the command
                                // text and 19 otherwise.
                                val ver = if (ExecuteTest.containsMatchIn(command)) 38 else 19
                                val nbt = BlockEntity.generateCommandBlockNBT(command, custom, tickdelay, auto, conditional, ver)
                                s.setBlockNBT(gx, gy, gz, nbt)
                            }
                        }
                    }
                }
            }
        }
        return s
    }

    /** V3 格式 — BlocksList + FuHongBuild */
    fun decodeV3(root: JSONObject): CommonStructure {
        // BlocksList is a palette of names addressed by integer references from the build items.
        val blocksListArr = root.optJSONArray("BlocksList") ?: JSONArray()
        val buildList = root.optJSONArray("FuHongBuild") ?: JSONArray()

        // 先计算边界
        val allCoords = mutableListOf<Triple<Int, Int, Int>>()
        val palette = mutableListOf<String>()
        for (i in 0 until blocksListArr.length()) palette.add(blocksListArr.optString(i))
        for (i in 0 until buildList.length()) {
            val chunkObj = buildList.optJSONObject(i) ?: continue
            val block = chunkObj.optJSONArray("block") ?: continue
            for (j in 0 until block.length()) {
                val item = block.optJSONArray(j) ?: continue
                // Each item is laid out as stateRef, aux, x list, y list, z list and optional
                // data; items shorter than five elements are ignored in both passes.
                if (item.length() < 5) continue
                val stateRef = item.opt(0)
                // A string reference marks an entity, which is left out of the bounds.
                if (stateRef is String) continue
                val startX = chunkObj.optInt("startX")
                val startZ = chunkObj.optInt("startZ")
                for (k in 0 until item.optJSONArray(2).length()) {
                    // x and z are chunk-relative and get the chunk's startX and startZ added,
                    // while y is absolute; startX 16 with x 3 gives x 19.
                    val x = item.optJSONArray(2).optInt(k) + startX
                    val y = item.optJSONArray(3).optInt(k)
                    val z = item.optJSONArray(4).optInt(k) + startZ
                    allCoords.add(Triple(x, y, z))
                }
            }
        }
        if (allCoords.isEmpty()) return CommonStructure()

        val minCorner = allCoords.reduce { acc, e -> Triple(minOf(acc.first, e.first), minOf(acc.second, e.second), minOf(acc.third, e.third)) }
        val maxCorner = allCoords.reduce { acc, e -> Triple(maxOf(acc.first, e.first), maxOf(acc.second, e.second), maxOf(acc.third, e.third)) }
        val size = intArrayOf(maxCorner.first - minCorner.first + 1, maxCorner.second - minCorner.second + 1, maxCorner.third - minCorner.third + 1)
        val s = CommonStructure(size)
        s.origin = intArrayOf(minCorner.first, minCorner.second, minCorner.third)
        s.blockPalette.add(Block("minecraft:air", emptyMap()))

        for (i in 0 until buildList.length()) {
            val chunkObj = buildList.optJSONObject(i) ?: continue
            val startX = chunkObj.optInt("startX")
            val startZ = chunkObj.optInt("startZ")
            val block = chunkObj.optJSONArray("block") ?: continue

            for (j in 0 until block.length()) {
                val item = block.optJSONArray(j) ?: continue
                if (item.length() < 5) continue
                val stateRef = item.opt(0)
                // Aux is taken from index 1, defaulting to 0.
                val aux = item.optInt(1)
                val xList = item.optJSONArray(2)
                val yList = item.optJSONArray(3)
                val zList = item.optJSONArray(4)
                // The sixth element, when present, is a list of block entity data aligned index by
                // index with the coordinate lists.
                val edata = if (item.length() > 5) item.optJSONArray(5) else null

                if (stateRef is String) {
                    // 实体类处理
                    val ex = xList.optInt(0) + startX - minCorner.first
                    // An entity uses only the first coordinate of its lists, shifted into local
                    // space like blocks. Because entities were excluded from the bounds, the
                    // result can fall outside the structure size.
                    val ey = yList.optInt(0) - minCorner.second
                    val ez = zList.optInt(0) + startZ - minCorner.third
                    // A null from generateEntity adds nothing, and continue skips block placement
                    // for this item.
                    BlockEntity.generateEntity(stateRef, intArrayOf(ex, ey, ez))?.let { s.entityNbt.add(it) }
                    continue
                }

                // A non-string reference is cast to an integer palette index; an index past the
                // end of the palette resolves to air.
                val index = stateRef as Int
                val blockName = palette.getOrNull(index) ?: "minecraft:air"
                val (resolvedName, stateMap) = BlockMapper.runawayDataValueTransforBlock(blockName, aux)
                // One Block is built per item and shared by all of its coordinates.
                val block = Block(resolvedName, stateMap)

                for (k in 0 until xList.length()) {
                    val x = xList.optInt(k) + startX - minCorner.first
                    val y = yList.optInt(k) - minCorner.second
                    val z = zList.optInt(k) + startZ - minCorner.third
                    s.setBlock(x, y, z, block)

                    // When there is no data list, or no entry at this index, the block stays
                    // placed without NBT.
                    val ed = edata?.opt(k) ?: continue
                    val nbt = when {
                        // The NBT kind is chosen by the resolved name's suffix: command blocks are
                        // checked first, then signs, and any other name is tried as a container.
                        block.name.endsWith("command_block") -> {
                            val cmdArr = ed as JSONArray
                            val cmd = cmdArr.optString(0)
                            val cust = cmdArr.optString(3, "")
                            val tick = cmdArr.optInt(1, 0)
                            val auto = cmdArr.optInt(2, 0) != 0
                            val cond = block.states["conditional_bit"] == true
                            val ver = if (ExecuteTest.containsMatchIn(cmd)) 38 else 19
                            BlockEntity.generateCommandBlockNBT(cmd, cust, tick, auto, cond, ver)
                        }
                        block.name.endsWith("_sign") || block.name.endsWith("hanging_sign") -> {
                            val n = BlockEntity.generateSignNBT(block.name)
                            @Suppress("UNCHECKED_CAST")
                            val ft = n["FrontText"]?.second as? MutableMap<String, Any?>
                            // The data value is turned into a string as the sign text. It goes
                            // into FrontText when the template has that compound, and into a
                            // top-level Text otherwise.
                            if (ft != null) ft["Text"] = Pair(NbtTags.STRING, ed.toString()) else n["Text"] = Pair(NbtTags.STRING, ed.toString())
                            n
                        }
                        else -> {
                            BlockEntity.generateContainerNBT(block.name)?.apply {
                                // Container entries here are arrays in the order name, damage,
                                // count, slot, unlike the keyed objects of V2.
                                val itemsArr = ed as JSONArray
                                for (m in 0 until itemsArr.length()) {
                                    val itemEntry = itemsArr.optJSONArray(m) ?: continue
                                    var itemName = itemEntry.optString(0)
                                    if (!itemName.startsWith("minecraft:")) itemName = "minecraft:$itemName"
                                    val item = linkedMapOf<String, Any?>(
                                        "Name" to Pair(NbtTags.STRING, itemName),
                                        "Count" to Pair(NbtTags.BYTE, itemEntry.optInt(2, 1)),
                                        "Damage" to Pair(NbtTags.SHORT, itemEntry.optInt(1, 1)),
                                        "Slot" to Pair(NbtTags.BYTE, itemEntry.optInt(3, 0)),
                                        "Block" to Pair(NbtTags.COMPOUND, Block(itemName, 0).toNbt()),
                                    )
                                    @Suppress("UNCHECKED_CAST")
                                    (this["Items"]?.second as? MutableList<Any?>)?.add(item)
                                }
                            }
                        }
                    }
                    // A null container template means no NBT is written for this block.
                    nbt?.let { s.setBlockNBT(x, y, z, it) }
                }
            }
        }
        return s
    }

    /** V6 格式 — 复用 decodeV3 逻辑 */
    fun decodeV6(root: JSONObject): CommonStructure = decodeV3(root)
}
