/*
 * Decodes several GangBan JSON layouts into a CommonStructure, one public decoder per layout
 * version, with V7 handled by the V6 code and V3/V4 sharing a private chunk decoder. Each decoder
 * reads a name list, turns each entry's name index and aux value into a block through BlockMapper,
 * and writes it with setBlock, adding command-block, container, SNBT or entity data where the
 * entry carries it. Most decoders make one pass to find the bounding box and a second pass to
 * place blocks relative to its minimum corner. Palette slot 0 is always filled with air before any
 * block is set, and missing name indices fall back to air.
 */
package com.ralnomex.app.convert

import org.json.JSONArray
import org.json.JSONObject

/**
 * GangBan format decoders.
 * Each decoder converts a specific GangBan JSON format into a [CommonStructure].
 */
object GangBanDecoder {

    // ========================================
    // V1 — original block array with begin/end
    // ========================================

    fun decodeV1(arr: JSONArray): CommonStructure {
        // V1 expects the header as the last element and the start/end metadata as the one before
        // it; opt access returns null for a missing or non-object element, so a too-short array
        // yields null here rather than throwing.
        val header = arr.optJSONObject(arr.length() - 1) // head
        val meta = arr.optJSONObject(arr.length() - 2)   // begin/end

        val startArr = meta?.optJSONArray("start")
        // A missing "start" (or "end" below) array defaults to 0,0,0, so with both missing the
        // structure is 1x1x1 at the origin.
        val start = if (startArr != null) intArrayOf(startArr.optInt(0), startArr.optInt(1), startArr.optInt(2)) else intArrayOf(0, 0, 0)

        val endArr = meta?.optJSONArray("end")
        val end = if (endArr != null) intArrayOf(endArr.optInt(0), endArr.optInt(1), endArr.optInt(2)) else intArrayOf(0, 0, 0)

        // Start and end may be given in either order on each axis. For example, start (2,5,9) and
        // end (0,5,12) give size (3,1,4) and origin (0,5,9).
        val sizeX = Math.abs(end[0] - start[0]) + 1
        val sizeY = Math.abs(end[1] - start[1]) + 1
        val sizeZ = Math.abs(end[2] - start[2]) + 1

        val origin = intArrayOf(
            Math.min(start[0], end[0]),
            Math.min(start[1], end[1]),
            Math.min(start[2], end[2])
        )

        val cs = CommonStructure(intArrayOf(sizeX, sizeY, sizeZ))
        cs.origin = origin

        // index 0 is always air
        cs.blockPalette.add(Block("minecraft:air", emptyMap()))

        // Build name list from header
        val namesArr = header?.optJSONArray("list")
        val names = if (namesArr != null) (0 until namesArr.length()).map { namesArr.optString(it) } else emptyList()

        // Only the elements before the metadata and header are block entries; non-object entries
        // and entries without a "p" array are skipped.
        for (i in 0 until (arr.length() - 2)) {
            val item = arr.optJSONObject(i) ?: continue
            val blockId = item.optInt("id")
            val aux = item.optInt("aux", 0)
            val posArr = item.optJSONArray("p") ?: continue

            // Positions in the file are absolute, so the minimum corner is subtracted to get
            // indices inside the structure.
            val x = posArr.optInt(0) - origin[0]
            val y = posArr.optInt(1) - origin[1]
            val z = posArr.optInt(2) - origin[2]

            // An id outside the header's name list becomes air.
            val blockName = names.getOrNull(blockId) ?: "minecraft:air"
            // The mapper returns the resolved block name and its state map from the legacy name
            // plus aux value.
            val (resolvedName, resolvedStates) = BlockMapper.runawayDataValueTransforBlock(blockName, aux)
            val block = Block(resolvedName, resolvedStates)
            cs.setBlock(x, y, z, block)

            // Command block NBT
            val cmds = item.optJSONObject("cmds")
            if (cmds != null) {
                val cmd = cmds.optString("cmd", "")
                val cmdName = cmds.optString("name", "")
                val tickDelay = cmds.optInt("tick", 0)
                val auto = cmds.optInt("on", 1) != 0
                // Conditional mode is read from the resolved block states, and only a Boolean true
                // counts; any other value or a missing state means unconditional.
                val conditional = (block.states["conditional_bit"]?.let { it == true } ?: false)
                // The NBT version passed is 38 when ExecuteTest matches the command text,
                // otherwise 19.
                val version = if (ExecuteTest.containsMatchIn(cmd)) 38 else 19
                cs.setBlockNBT(x, y, z, BlockEntity.generateCommandBlockNBT(cmd, cmdName, tickDelay, auto, conditional, version))
            }
        }

        return cs
    }

    // ========================================
    // V2 — block objects with absolute positions
    // ========================================

    fun decodeV2(arr: JSONArray): CommonStructure {
        // V2 has no start/end metadata, only the header as the last element, so every other
        // element is a candidate block.
        val header = arr.optJSONObject(arr.length() - 1) // head
        val namesArr = header?.optJSONArray("list")
        val names = if (namesArr != null) (0 until namesArr.length()).map { namesArr.optString(it) } else emptyList()

        // First pass: collect all positions to determine size and origin
        val allPositions = mutableListOf<Triple<Int, Int, Int>>()
        // The first pass only gathers positions so the bounding box can be known before the
        // structure is sized.
        for (i in 0 until (arr.length() - 1)) {
            val item = arr.optJSONObject(i) ?: continue
            val posArr = item.optJSONArray("p") ?: continue
            allPositions.add(Triple(posArr.optInt(0), posArr.optInt(1), posArr.optInt(2)))
        }

        // With no usable positions the default CommonStructure is returned and no air palette
        // entry is added.
        if (allPositions.isEmpty()) return CommonStructure()

        // Each reduce carries only one axis in its accumulator. For example, positions (5,2,7) and
        // (3,9,1) give minimum (3,2,1) and maximum (5,9,7).
        var minX = allPositions.reduce { a, b -> Triple(minOf(a.first, b.first), 0, 0) }.first
        var minY = allPositions.reduce { a, b -> Triple(0, minOf(a.second, b.second), 0) }.second
        var minZ = allPositions.reduce { a, b -> Triple(0, 0, minOf(a.third, b.third)) }.third
        var maxX = allPositions.reduce { a, b -> Triple(maxOf(a.first, b.first), 0, 0) }.first
        var maxY = allPositions.reduce { a, b -> Triple(0, maxOf(a.second, b.second), 0) }.second
        var maxZ = allPositions.reduce { a, b -> Triple(0, 0, maxOf(a.third, b.third)) }.third

        // Continuing that example, the size is (3,8,7).
        val sizeX = maxX - minX + 1
        val sizeY = maxY - minY + 1
        val sizeZ = maxZ - minZ + 1

        val cs = CommonStructure(intArrayOf(sizeX, sizeY, sizeZ))
        cs.origin = intArrayOf(minX, minY, minZ)
        cs.blockPalette.add(Block("minecraft:air", emptyMap()))

        // The second pass uses the same index range and skip rules as the first, so every placed
        // position lies inside the computed box.
        for (i in 0 until (arr.length() - 1)) {
            val item = arr.optJSONObject(i) ?: continue
            val blockId = item.optInt("id")
            val aux = item.optInt("aux", 0)
            val posArr = item.optJSONArray("p") ?: continue

            val x = posArr.optInt(0) - minX
            val y = posArr.optInt(1) - minY
            val z = posArr.optInt(2) - minZ

            val blockName = names.getOrNull(blockId) ?: "minecraft:air"
            val (resolvedName, resolvedStates) = BlockMapper.runawayDataValueTransforBlock(blockName, aux)
            val block = Block(resolvedName, resolvedStates)
            cs.setBlock(x, y, z, block)

            // Command block NBT
            val cmds = item.optJSONObject("cmds")
            if (cmds != null) {
                val cmd = cmds.optString("cmd", "")
                val cmdName = cmds.optString("name", "")
                val tickDelay = cmds.optInt("tick", 0)
                val auto = cmds.optInt("on", 1) != 0
                val conditional = (block.states["conditional_bit"]?.let { it == true } ?: false)
                val version = if (ExecuteTest.containsMatchIn(cmd)) 38 else 19
                cs.setBlockNBT(x, y, z, BlockEntity.generateCommandBlockNBT(cmd, cmdName, tickDelay, auto, conditional, version))
            }
        }

        return cs
    }

    // ========================================
    // V3 — new-format with [index] name list
    // ========================================

    fun decodeV3(arr: JSONArray): CommonStructure {
        // V3 keeps its names as one string at index 1, and chunk objects start at index 2; a
        // non-string there yields an empty map.
        val namesStr = arr.optString(1, "")   // "[index]name" entries

        // Parse the name list; each name is closed by a repeat of its own "[index]" marker
        val nameMap = mutableMapOf<Int, String>()
        // The backreference makes each name run lazily up to the next repeat of its own marker.
        // For example, "[0]stone[0][1]dirt[1]" maps 0 to "stone" and 1 to "dirt"; negative indices
        // are accepted.
        val regex = Regex("""\[(-?[0-9]+)\](.*?)\[\1\]""")
        for (match in regex.findAll(namesStr)) {
            val idx = match.groupValues[1].toInt()
            val name = match.groupValues[2]
            // A repeated index keeps the name from its last match.
            nameMap[idx] = name
        }

        // Now decode using the standard chunk format
        return decodeGangBanChunks(null, arr, nameMap, 2)
    }

    // ========================================
    // V4 — name list as a JSON array
    // ========================================

    fun decodeV4(arr: JSONArray): CommonStructure {
        // In V4 a name's palette index is its position in this array; chunk objects again start at
        // index 2.
        val namesArr = arr.optJSONArray(1)

        val nameMap = mutableMapOf<Int, String>()
        if (namesArr != null) {
            for (i in 0 until namesArr.length()) {
                nameMap[i] = namesArr.optString(i)
            }
        }

        // Delegate to the common gangban chunk decoder
        return decodeGangBanChunks(null, arr, nameMap, 2)
    }

    // ========================================
    // V5 — flat block arrays with end position
    // ========================================

    fun decodeV5(arr: JSONArray): CommonStructure {
        // V5 reads its end position from the second-to-last element and its names from the last.
        val meta = arr.optJSONObject(arr.length() - 2) // begin
        val epArr = meta?.optJSONArray("ep")
        // The end position is inclusive, so each size is "ep" plus one; with fewer than three
        // values the size is 0,0,0. No origin is set, so entry coordinates are written as given.
        val size = if (epArr != null && epArr.length() >= 3) {
            intArrayOf(epArr.optInt(0) + 1, epArr.optInt(1) + 1, epArr.optInt(2) + 1)
        } else intArrayOf(0, 0, 0)

        val cs = CommonStructure(size)
        cs.blockPalette.add(Block("minecraft:air", emptyMap()))

        // Get block names from the last element
        val namesArr = arr.optJSONArray(arr.length() - 1)
        val names = mutableListOf<String>()
        if (namesArr != null) {
            for (i in 0 until namesArr.length()) names.add(namesArr.optString(i))
        }

        for (i in 0 until (arr.length() - 2)) {
            // Unlike the other skips, a non-array element ends the whole loop, so later entries
            // are not read.
            val item = arr.optJSONArray(i) ?: break
            // Entries need at least six values; exactly six means a plain block, and more means a
            // seventh value holds extra data.
            if (item.length() < 6) continue
            if (item.length() <= 6) {
                // Normal block
                val (x, y, z, id, aux) = listOf(item.optInt(1), item.optInt(2), item.optInt(3), item.optInt(4), item.optInt(5))
                val name = names.getOrNull(id) ?: "minecraft:air"
                val (resolvedName, resolvedStates) = BlockMapper.runawayDataValueTransforBlock(name, aux)
                cs.setBlock(x, y, z, Block(resolvedName, resolvedStates))
            } else {
                // An extra value that is neither an object nor an array matches no branch, so that
                // entry places nothing.
                val extra = item.opt(6)
                when (extra) {
                    is JSONObject -> {
                        // Command block
                        val (x, y, z, dataValue, mode) = listOf(item.optInt(1), item.optInt(2), item.optInt(3), item.optInt(4), item.optInt(5))
                        val cmd = extra.optString("cmd", "")
                        val cmdName = extra.optString("name", "")
                        // A kind outside 0–2 skips the entry entirely, so neither block nor NBT is
                        // set.
                        val blockId = arrayOf("minecraft:command_block", "minecraft:repeating_command_block", "minecraft:chain_command_block").getOrNull(mode) ?: continue
                        val block = Block(blockId, dataValue)
                        val version = if (ExecuteTest.containsMatchIn(cmd)) 38 else 19
                        // Delay defaults to 0, auto to on and condition to off when the keys are
                        // absent.
                        val nbt = BlockEntity.generateCommandBlockNBT(cmd, cmdName, extra.optInt("delay", 0), extra.optInt("auto", 1) != 0, extra.optInt("condition", 0) != 0, version)
                        cs.setBlock(x, y, z, block)
                        cs.setBlockNBT(x, y, z, nbt)
                    }
                    is JSONArray -> {
                        // Container
                        val (x, y, z, id, aux) = listOf(item.optInt(1), item.optInt(2), item.optInt(3), item.optInt(4), item.optInt(5))
                        val name = names.getOrNull(id) ?: "minecraft:air"
                        val (resolvedName, resolvedStates) = BlockMapper.runawayDataValueTransforBlock(name, aux)
                        cs.setBlock(x, y, z, Block(resolvedName, resolvedStates))

                        // The container NBT is looked up by the unresolved name from the list;
                        // when it is null the block is still placed but its items are dropped.
                        val containerNbt = BlockEntity.generateContainerNBT(name)
                        if (containerNbt != null) {
                            for (j in 0 until extra.length()) {
                                val itemInfo = extra.optJSONObject(j) ?: continue
                                val ns = itemInfo.optString("ns", "")
                                // Item names without the "minecraft:" prefix get it added, so
                                // "chest" and "minecraft:chest" end up the same.
                                val nsFull = if (ns.startsWith("minecraft:")) ns else "minecraft:$ns"
                                val itemNbt = mutableMapOf<String, Pair<Int, Any?>>()
                                itemNbt["Name"] = NbtTags.STRING to nsFull
                                // Count defaults to 1, while Damage and Slot default to 0.
                                itemNbt["Count"] = NbtTags.BYTE to itemInfo.optInt("num", 1)
                                itemNbt["Damage"] = NbtTags.SHORT to itemInfo.optInt("aux", 0)
                                itemNbt["Slot"] = NbtTags.BYTE to itemInfo.optInt("slot", 0)
                                itemNbt["Block"] = NbtTags.COMPOUND to Block(nsFull, 0).toNbt()
                                // Items are appended only when the template's "Items" entry is a
                                // mutable list; otherwise each item is skipped without error.
                                val itemsList = containerNbt["Items"]?.second as? MutableList<Any?>
                                itemsList?.add(itemNbt)
                            }
                            cs.setBlockNBT(x, y, z, containerNbt)
                        }
                    }
                }
            }
        }

        return cs
    }

    // ========================================
    // V6/V7 — relative position + extended commands
    // ========================================

    fun decodeV6(arr: JSONArray): CommonStructure {
        // V6 stores its name list as a JSON array in the last element; every other element is an
        // entry array.
        val namesArr = arr.optJSONArray(arr.length() - 1)
        val names = mutableListOf<String>()
        if (namesArr != null) {
            for (i in 0 until namesArr.length()) names.add(namesArr.optString(i))
        }

        // Command block ids, indexed by the command block type value of an item
        val cmdBlocksList = listOf(
            "minecraft:command_block",
            "minecraft:repeating_command_block",
            "minecraft:chain_command_block"
        )

        // Block positions are delta-encoded: each block entry adds its first three values to a
        // running coordinate. For example, entries starting 1,0,0 then 0,2,0 land at (1,0,0) then
        // (1,2,0).
        var coord = intArrayOf(0, 0, 0)
        val allPositions = mutableListOf<Triple<Int, Int, Int>>()
        for (i in 0 until (arr.length() - 1)) {
            val item = arr.optJSONArray(i) ?: continue
            if (item.length() < 5) continue
            // Entities are marked by strings at values 3 and 4; they neither advance the running
            // coordinate nor count toward the bounding box.
            if (item.opt(3) is String && item.opt(4) is String) continue // entity
            for (d in 0 until 3) coord[d] += item.optInt(d)
            allPositions.add(Triple(coord[0], coord[1], coord[2]))
        }

        // With no block entries the default structure is returned, and any entities are dropped
        // with it.
        if (allPositions.isEmpty()) return CommonStructure()

        val minX = allPositions.minOf { it.first }
        val minY = allPositions.minOf { it.second }
        val minZ = allPositions.minOf { it.third }
        val maxX = allPositions.maxOf { it.first }
        val maxY = allPositions.maxOf { it.second }
        val maxZ = allPositions.maxOf { it.third }

        val sizeX = maxX - minX + 1
        val sizeY = maxY - minY + 1
        val sizeZ = maxZ - minZ + 1

        val cs = CommonStructure(intArrayOf(sizeX, sizeY, sizeZ))
        cs.origin = intArrayOf(minX, minY, minZ)
        cs.blockPalette.add(Block("minecraft:air", emptyMap()))

        // The second pass replays the same deltas from zero, so its skip rules must match the
        // first pass exactly or every later position would shift.
        coord.fill(0)
        for (i in 0 until (arr.length() - 1)) {
            val item = arr.optJSONArray(i) ?: continue
            if (item.length() < 5) continue

            if (item.opt(3) is String && item.opt(4) is String) {
                // Entity
                val pos = intArrayOf(
                    item.optInt(0) - minX,
                    item.optInt(1) - minY,
                    item.optInt(2) - minZ
                )
                val entityNbt = BlockEntity.generateEntity(item.opt(4) as String, pos)
                // When no entity data can be generated for the type string, the entity is left
                // out.
                if (entityNbt != null) cs.entityNbt.add(entityNbt)
                continue
            }

            for (d in 0 until 3) coord[d] += item.optInt(d)
            val relX = coord[0] - minX
            val relY = coord[1] - minY
            val relZ = coord[2] - minZ

            // A sixth value, if present, selects command block (object), container (array) or
            // plain block (anything else).
            val extra = if (item.length() > 5) item.opt(5) else null

            if (extra is JSONObject) {
                // Command block
                val cmd = extra.optString("cmd", "")
                val cmdName = extra.optString("name", "")
                // The coordinate was already advanced above, so skipping an unknown command block
                // kind does not shift the following entries.
                val blockId = cmdBlocksList.getOrNull(item.optInt(4)) ?: continue
                // Here value 3 is the block's data value and value 4 selects the kind, the reverse
                // of the name/aux order used for other blocks.
                val block = Block(blockId, item.optInt(3))
                val version = if (ExecuteTest.containsMatchIn(cmd)) 38 else 19
                val nbt = BlockEntity.generateCommandBlockNBT(cmd, cmdName, extra.optInt("delay", 0), extra.optInt("auto", 1) != 0, extra.optInt("condition", 0) != 0, version)
                cs.setBlock(relX, relY, relZ, block)
                cs.setBlockNBT(relX, relY, relZ, nbt)
            } else if (extra is JSONArray) {
                // Container
                val blockId = names.getOrNull(item.optInt(3)) ?: "minecraft:air"
                val (resolvedName, resolvedStates) = BlockMapper.runawayDataValueTransforBlock(blockId, item.optInt(4))
                cs.setBlock(relX, relY, relZ, Block(resolvedName, resolvedStates))

                // As in V5, container NBT comes from the unresolved name, and the block stays
                // placed if that lookup gives null.
                val containerNbt = BlockEntity.generateContainerNBT(blockId)
                if (containerNbt != null) {
                    for (j in 0 until extra.length()) {
                        val itemInfo = extra.optJSONObject(j) ?: continue
                        val ns = itemInfo.optString("ns", "")
                        val nsFull = if (ns.startsWith("minecraft:")) ns else "minecraft:$ns"
                        val itemNbt = mutableMapOf<String, Pair<Int, Any?>>()
                        itemNbt["Name"] = NbtTags.STRING to nsFull
                        itemNbt["Count"] = NbtTags.BYTE to itemInfo.optInt("num", 1)
                        itemNbt["Damage"] = NbtTags.SHORT to itemInfo.optInt("aux", 0)
                        itemNbt["Slot"] = NbtTags.BYTE to itemInfo.optInt("slot", 0)
                        itemNbt["Block"] = NbtTags.COMPOUND to Block(nsFull, 0).toNbt()
                        val itemsList = containerNbt["Items"]?.second as? MutableList<Any?>
                        itemsList?.add(itemNbt)
                    }
                    cs.setBlockNBT(relX, relY, relZ, containerNbt)
                }
            } else {
                // Regular block
                val blockId = names.getOrNull(item.optInt(3)) ?: "minecraft:air"
                val (resolvedName, resolvedStates) = BlockMapper.runawayDataValueTransforBlock(blockId, item.optInt(4))
                cs.setBlock(relX, relY, relZ, Block(resolvedName, resolvedStates))
            }
        }

        return cs
    }

    /**
     * Both versions share one entry layout, so no separate decoding is done.
     */
    fun decodeV7(arr: JSONArray): CommonStructure {
        // V7 is identical to V6 in the conversion logic
        return decodeV6(arr)
    }

    // ========================================
    // Common gangban chunk decoder (used by V3/V4)
    // ========================================

    private fun decodeGangBanChunks(cs: CommonStructure?, arr: JSONArray, palette: Map<Int, String>, startIdx: Int): CommonStructure {
        // First pass: collect all positions
        val allPositions = mutableListOf<Triple<Int, Int, Int>>()
        // Each chunk is an object with "grids" giving its x/z offset and "data" holding entry
        // arrays; objects lacking either are skipped.
        for (i in startIdx until arr.length()) {
            val chunk = arr.optJSONObject(i) ?: continue
            val grids = chunk.optJSONObject("grids") ?: continue
            val chunkX = grids.optInt("x")
            val chunkZ = grids.optInt("z")
            val data = chunk.optJSONArray("data") ?: continue
            for (j in 0 until data.length()) {
                val item = data.optJSONArray(j) ?: continue
                if (item.length() < 5) continue
                // Entry values 2 and 4 are local to the chunk while value 3 is an absolute height.
                // For example, chunk x 16 with local x 3 gives x 19.
                val x = item.optInt(2) + chunkX
                val y = item.optInt(3)
                val z = item.optInt(4) + chunkZ
                allPositions.add(Triple(x, y, z))
            }
        }

        // With no entries the default structure is returned without an air palette entry.
        if (allPositions.isEmpty()) return CommonStructure()

        val minX = allPositions.minOf { it.first }
        val minY = allPositions.minOf { it.second }
        val minZ = allPositions.minOf { it.third }
        val maxX = allPositions.maxOf { it.first }
        val maxY = allPositions.maxOf { it.second }
        val maxZ = allPositions.maxOf { it.third }

        val sizeX = maxX - minX + 1
        val sizeY = maxY - minY + 1
        val sizeZ = maxZ - minZ + 1

        val result = CommonStructure(intArrayOf(sizeX, sizeY, sizeZ))
        result.origin = intArrayOf(minX, minY, minZ)
        result.blockPalette.add(Block("minecraft:air", emptyMap()))

        // Second pass: decode blocks
        for (i in startIdx until arr.length()) {
            val chunk = arr.optJSONObject(i) ?: continue
            val grids = chunk.optJSONObject("grids") ?: continue
            // The minimum is subtracted from the chunk offset once per chunk, so with chunk x 16,
            // minX 16 and local x 3 the stored x is 3.
            val chunkX = grids.optInt("x") - minX
            val chunkZ = grids.optInt("z") - minZ
            val data = chunk.optJSONArray("data") ?: continue

            for (j in 0 until data.length()) {
                val item = data.optJSONArray(j) ?: continue
                if (item.length() < 5) continue
                val paletteIdx = item.optInt(0)
                val aux = item.optInt(1)
                val x = chunkX + item.optInt(2)
                val y = item.optInt(3) - minY
                val z = chunkZ + item.optInt(4)

                // Palette indices absent from the map become air.
                val blockName = palette[paletteIdx] ?: "minecraft:air"
                val (resolvedName, resolvedStates) = BlockMapper.runawayDataValueTransforBlock(blockName, aux)
                result.setBlock(x, y, z, Block(resolvedName, resolvedStates))

                // NBT data for block entities
                if (item.length() > 6 && item.optString(5, "") == "nbt") {
                    val nbtStr = item.optString(6)
                    // The block entity id comes from the unresolved palette name; a name with no
                    // id gets no NBT.
                    val blockEntityId = BlockEntity.getNbtID(blockName)
                    if (blockEntityId != null) {
                        try {
                            val parsed = SnbtParser.readSnbt(nbtStr).toMutableMap()
                            // The parsed "id" is always overwritten with the looked-up id, stored
                            // as a string tag.
                            parsed["id"] = NbtTags.STRING to blockEntityId
                            result.setBlockNBT(x, y, z, parsed)
                        } catch (e: Exception) {}
                    }
                }
            }
        }

        return result
    }
}
