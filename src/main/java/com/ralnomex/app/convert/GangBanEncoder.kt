/*
 * Converts a CommonStructure into JSON text returned as UTF-8 bytes, in one of several layouts
 * chosen by calling encodeV1 through encodeV7. Each encoder walks the grid with x outermost, then
 * y, then z, and resolves each cell through blockIndex into blockPalette. It skips cells whose
 * index falls outside the palette, and skips minecraft:air cells when ignoreAir is set. Per-block
 * extras come from blockNbt, keyed by the same linear index that indexOf returns. V1 and V2 write
 * objects with absolute positions, V3 and V4 group blocks into 16-wide columns, V5 and V6 write
 * compact arrays, and V7 reuses V6.
 */
package com.ralnomex.app.convert

import org.json.JSONArray
import org.json.JSONObject

object GangBanEncoder {
    /**
     * Maps the three command block names to the mode labels that V1 and V2 write; membership in
     * this map also decides whether a block gets a cmds object there.
     */
    private val commandBlockModes = mapOf(
        "minecraft:command_block" to "Tick",
        "minecraft:repeating_command_block" to "Repeating",
        "minecraft:chain_command_block" to "Chain"
    )

    /**
     * Numeric kind of each command block (0, 1 or 2); V5 and V6 write it in place of the palette
     * index for these blocks.
     */
    private val commandBlockIds = mapOf(
        "minecraft:command_block" to 0,
        "minecraft:repeating_command_block" to 1,
        "minecraft:chain_command_block" to 2
    )

    /**
     * Output is one array holding an object per kept block, then a header with the inclusive start
     * and end corners, then a footer listing palette names in palette order so that each id can be
     * looked up in it.
     */
    fun encodeV1(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        val blockList = JSONArray()
        for (x in 0 until cs.size[0]) {
            for (y in 0 until cs.size[1]) {
                for (z in 0 until cs.size[2]) {
                    val idx = cs.indexOf(x, y, z)
                    val palIdx = cs.blockIndex[idx]
                    // A blockIndex entry outside the palette, for example a negative one, drops
                    // the cell instead of throwing.
                    if (palIdx !in cs.blockPalette.indices) continue
                    val state = cs.blockPalette[palIdx]
                    if (ignoreAir && state.name == "minecraft:air") continue
                    
                    val blockObj = JSONObject()
                    blockObj.put("id", palIdx)
                    // aux is the second component of the palette entry's dataValue.
                    blockObj.put("aux", state.dataValue.second)
                    blockObj.put("p", JSONArray().apply {
                        put(cs.origin[0] + x)
                        put(cs.origin[1] + y)
                        put(cs.origin[2] + z)
                    })
                    
                    // Only cells that have an NBT entry and are one of the three command blocks
                    // get cmds; other block entity data is not written in this layout.
                    if (idx in cs.blockNbt) {
                        if (state.name in commandBlockModes) {
                            // If the lookup yields null despite the key check, continue drops the
                            // whole block, not just its cmds.
                            val nbt = cs.blockNbt[idx] ?: continue
                            blockObj.put("cmds", JSONObject().apply {
                                put("mode", commandBlockModes[state.name])
                                // condition is true only when conditional_bit holds the Boolean
                                // true; a value stored as 1 or as a string gives false.
                                put("condition", state.states["conditional_bit"] == true)
                                // NBT entries are pairs of tag id and value; only the value is
                                // read, through toString, and a missing tag becomes an empty
                                // string.
                                put("cmd", nbt["Command"]?.second?.toString() ?: "")
                                put("name", nbt["CustomName"]?.second?.toString() ?: "")
                                // Falls back to 0 when TickDelay is missing or does not parse as
                                // an integer.
                                put("tick", nbt["TickDelay"]?.second?.toString()?.toIntOrNull() ?: 0)
                                // should and on are true unless the value parses to exactly 0:
                                // TrackOutput 0 gives "0", then 0, then false, while a missing tag
                                // gives null, which is not 0, so true.
                                put("should", nbt["TrackOutput"]?.second?.toString()?.toIntOrNull() != 0)
                                put("on", nbt["auto"]?.second?.toString()?.toIntOrNull() != 0)
                            })
                        }
                    }
                    blockList.put(blockObj)
                }
            }
        }
        
        val header = JSONObject()
        header.put("start", JSONArray().apply {
            put(cs.origin[0])
            put(cs.origin[1])
            put(cs.origin[2])
        })
        header.put("end", JSONArray().apply {
            // end is inclusive: origin 10 with size 5 gives 14.
            put(cs.origin[0] + cs.size[0] - 1)
            put(cs.origin[1] + cs.size[1] - 1)
            put(cs.origin[2] + cs.size[2] - 1)
        })
        blockList.put(header)
        
        val footer = JSONObject()
        footer.put("list", JSONArray().apply {
            cs.blockPalette.forEach { put(it.name) }
        })
        blockList.put(footer)
        
        return blockList.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Writes the same per-block objects as encodeV1 but with no start/end header, so the palette
     * footer directly follows the blocks.
     */
    fun encodeV2(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        val blockList = JSONArray()
        for (x in 0 until cs.size[0]) {
            for (y in 0 until cs.size[1]) {
                for (z in 0 until cs.size[2]) {
                    val idx = cs.indexOf(x, y, z)
                    val palIdx = cs.blockIndex[idx]
                    if (palIdx !in cs.blockPalette.indices) continue
                    val state = cs.blockPalette[palIdx]
                    if (ignoreAir && state.name == "minecraft:air") continue
                    
                    val blockObj = JSONObject()
                    blockObj.put("id", palIdx)
                    blockObj.put("aux", state.dataValue.second)
                    blockObj.put("p", JSONArray().apply {
                        put(cs.origin[0] + x)
                        put(cs.origin[1] + y)
                        put(cs.origin[2] + z)
                    })
                    
                    if (idx in cs.blockNbt) {
                        if (state.name in commandBlockModes) {
                            val nbt = cs.blockNbt[idx] ?: continue
                            blockObj.put("cmds", JSONObject().apply {
                                put("mode", commandBlockModes[state.name])
                                put("condition", state.states["conditional_bit"] == true)
                                put("cmd", nbt["Command"]?.second?.toString() ?: "")
                                put("name", nbt["CustomName"]?.second?.toString() ?: "")
                                put("tick", nbt["TickDelay"]?.second?.toString()?.toIntOrNull() ?: 0)
                                put("should", nbt["TrackOutput"]?.second?.toString()?.toIntOrNull() != 0)
                                put("on", nbt["auto"]?.second?.toString()?.toIntOrNull() != 0)
                            })
                        }
                    }
                    blockList.put(blockObj)
                }
            }
        }
        
        val footer = JSONObject()
        footer.put("list", JSONArray().apply {
            cs.blockPalette.forEach { put(it.name) }
        })
        blockList.put(footer)
        
        return blockList.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * V3 and V4 share encodeChunks; the flag picks the header name and the palette form.
     */
    fun encodeV3(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        return encodeChunks(cs, ignoreAir, true)
    }

    fun encodeV4(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        return encodeChunks(cs, ignoreAir, false)
    }

    /**
     * Output is a header object, then the palette, then one object per 16-wide column. The columns
     * are created on first use and kept in insertion order by the map.
     */
    private fun encodeChunks(cs: CommonStructure, ignoreAir: Boolean, isV3: Boolean): ByteArray {
        val blockList = JSONArray()
        
        val header = JSONObject()
        // V3 writes "new_v2" and V4 writes "new_v3".
        header.put("name", if (isV3) "new_v2" else "new_v3")
        header.put("x", 0)
        header.put("y", 0)
        header.put("z", 0)
        // The extents go in xcha, ycha and zcha, while x, y and z are always written as 0.
        header.put("xcha", cs.size[0])
        header.put("ycha", cs.size[1])
        header.put("zcha", cs.size[2])
        header.put("real_task_block", 0)
        blockList.put(header)
        
        if (isV3) {
            // V3 writes the palette as a single string built by paletteIndexed; V4 writes a JSON
            // array of names.
            blockList.put(paletteIndexed(cs.blockPalette))
        } else {
            blockList.put(JSONArray().apply {
                cs.blockPalette.forEach { put(it.name) }
            })
        }
        
        // Blocks grouped into 16x16 columns, keyed by the column's corner
        val chunks = mutableMapOf<Pair<Int, Int>, JSONObject>()
        
        for (x in 0 until cs.size[0]) {
            for (y in 0 until cs.size[1]) {
                for (z in 0 until cs.size[2]) {
                    val idx = cs.indexOf(x, y, z)
                    val palIdx = cs.blockIndex[idx]
                    if (palIdx !in cs.blockPalette.indices) continue
                    val state = cs.blockPalette[palIdx]
                    if (ignoreAir && state.name == "minecraft:air") continue
                    
                    // Absolute coordinates, used both to find the column and to form the offsets
                    // inside it.
                    val blockX = cs.origin[0] + x
                    val blockY = cs.origin[1] + y
                    val blockZ = cs.origin[2] + z
                    // The column corner is floored, so x = -5 gives -16 and x = -20 gives -32;
                    // relative offsets stay within 0..15.
                    val chunkPair = Pair(Math.floorDiv(blockX, 16) * 16, Math.floorDiv(blockZ, 16) * 16)
                    
                    // The lambda runs only for a column not yet seen.
                    val chunk = chunks.getOrPut(chunkPair) {
                        val newChunk = JSONObject()
                        // The new column is not yet in the map while the lambda runs, so size
                        // counts only earlier columns and ids run 0, 1, 2 in creation order.
                        newChunk.put("id", chunks.size)
                        newChunk.put("grids", JSONObject().apply {
                            put("x", chunkPair.first)
                            put("z", chunkPair.second)
                            // x1 and z1 are exclusive bounds, 16 past the corner: a corner of -16
                            // gives x1 = 0.
                            put("x1", chunkPair.first + 16)
                            put("z1", chunkPair.second + 16)
                        })
                        newChunk.put("data", JSONArray())
                        newChunk
                    }
                    
                    val blockData = JSONArray()
                    blockData.put(palIdx)
                    blockData.put(state.dataValue.second)
                    // An entry is [palette index, aux, x within column, absolute y, z within
                    // column]; blockX = -5 in the column at -16 gives 11.
                    blockData.put(blockX - chunkPair.first)
                    blockData.put(blockY)
                    blockData.put(blockZ - chunkPair.second)
                    
                    // Every block with NBT, not only command blocks, produces two entries in the
                    // column.
                    val nbt = cs.blockNbt[idx]
                    if (nbt != null) {
                        // Each pair is an NBT tag id with its value. Boolean states become bytes 1 or 0.
                        val blockStateNbt = mapOf(
                            "name" to Pair(NbtTags.STRING, state.name),
                            "states" to Pair(NbtTags.COMPOUND, state.states.mapValues { (_, v) ->
                                when (v) {
                                    is Boolean -> Pair(NbtTags.BYTE, if (v) 1 else 0)
                                    is Int -> Pair(NbtTags.INT, v)
                                    else -> Pair(NbtTags.STRING, v.toString())
                                }
                            }),
                            "val" to Pair(NbtTags.SHORT, state.dataValue.second.toShort()),
                            "version" to Pair(NbtTags.INT, 17959425)
                        )
                        // The block description and the stored block entity NBT are each turned
                        // into SNBT text.
                        val blockStateSnbt = SnbtWriter.writeSnbt(blockStateNbt, false)
                        val blockEntitySnbt = SnbtWriter.writeSnbt(nbt, false)
                        
                        // Extra entry carrying the block description, written before the block itself
                        val arr = JSONArray()
                        // Copies the five base values, so the extra entry shares index, aux and
                        // position but none of the later suffix.
                        for (i in 0 until blockData.length()) {
                            arr.put(blockData.get(i))
                        }
                        arr.put("nbt2")
                        // Removes at most one leading quote and then at most one leading colon
                        // before storing the text under the nbt2 tag.
                        arr.put(blockStateSnbt.removePrefix("\"").removePrefix(":"))
                        chunk.getJSONArray("data").put(arr)
                        
                        // The block's own entry then carries the tag nbt followed by the block
                        // entity SNBT.
                        blockData.put("nbt")
                        blockData.put(blockEntitySnbt)
                    }
                    chunk.getJSONArray("data").put(blockData)
                }
            }
        }
        
        // Columns are appended only after the full scan, so each one already holds all of its
        // blocks.
        for (chunk in chunks.values) {
            blockList.put(chunk)
        }
        
        return blockList.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Wraps each name in its index on both sides: [stone, dirt] gives "[0]stone[0][1]dirt[1]", and
     * an empty palette produces no text.
     */
    private fun paletteIndexed(palette: List<Block>): String {
        val builder = StringBuilder()
        palette.forEachIndexed { idx, block ->
            builder.append("[$idx]${block.name}[$idx]")
        }
        return builder.toString()
    }

    /**
     * Positions here are grid offsets without the origin. The block entries are followed by an ep
     * object with the largest grid index on each axis, then by the palette names.
     */
    fun encodeV5(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        val blockList = JSONArray()
        val blocks = JSONArray()
        
        for (x in 0 until cs.size[0]) {
            for (y in 0 until cs.size[1]) {
                for (z in 0 until cs.size[2]) {
                    val idx = cs.indexOf(x, y, z)
                    val palIdx = cs.blockIndex[idx]
                    if (palIdx !in cs.blockPalette.indices) continue
                    val state = cs.blockPalette[palIdx]
                    if (ignoreAir && state.name == "minecraft:air") continue
                    
                    val blockData = JSONArray()
                    // The leading number tags the entry kind: 1 for command blocks and 3 for other
                    // blocks; the container branch below overwrites it with 4.
                    if (state.name in commandBlockIds) {
                        blockData.put(1)
                        blockData.put(x)
                        blockData.put(y)
                        blockData.put(z)
                        blockData.put(state.dataValue.second)
                        // For command blocks, aux comes before the kind id; for other blocks, the
                        // palette index comes before aux.
                        blockData.put(commandBlockIds[state.name])
                    } else {
                        blockData.put(3)
                        blockData.put(x)
                        blockData.put(y)
                        blockData.put(z)
                        blockData.put(palIdx)
                        blockData.put(state.dataValue.second)
                    }
                    
                    val nbt = cs.blockNbt[idx]
                    if (nbt != null) {
                        // Items takes priority, so a block with both Items and command block data
                        // gets only the item list.
                        if ("Items" in nbt) {
                            // Replaces element 0, so a container keeps the field order chosen
                            // above but is tagged 4.
                            blockData.put(0, 4)
                            blockData.put(JSONArray().apply {
                                // Items are read as a list of tag/value pairs whose values are
                                // maps of tag pairs; entries of any other shape are skipped, and a
                                // missing list gives an empty array.
                                val items = nbt["Items"]?.second as? List<*> ?: emptyList<Pair<Int, Any?>>()
                                items.forEach { itemEntry ->
                                    val itemPair = itemEntry as? Pair<Int, Any?> ?: return@forEach
                                    val itemMap = itemPair.second as? Map<String, Pair<Int, Any?>> ?: return@forEach
                                    // Items without a Name are skipped here, while V6 still writes
                                    // them.
                                    val itemName = itemMap["Name"]?.second?.toString() ?: return@forEach
                                    
                                    put(JSONObject().apply {
                                        put("ns", itemName.removePrefix("minecraft:"))
                                        put("aux", itemMap["Damage"]?.second?.toString()?.toIntOrNull() ?: 0)
                                        // Count defaults to 1; Damage and Slot default to 0.
                                        put("num", itemMap["Count"]?.second?.toString()?.toIntOrNull() ?: 1)
                                        put("slot", itemMap["Slot"]?.second?.toString()?.toIntOrNull() ?: 0)
                                    })
                                }
                            })
                        } else if (state.name in commandBlockIds) {
                            blockData.put(JSONObject().apply {
                                // Same rule as V1: auto is false only when the value parses to 0.
                                put("auto", nbt["auto"]?.second?.toString()?.toIntOrNull() != 0)
                                put("condition", state.states["conditional_bit"] == true)
                                put("cmd", nbt["Command"]?.second?.toString() ?: "")
                                put("name", nbt["CustomName"]?.second?.toString() ?: "")
                                put("delay", nbt["TickDelay"]?.second?.toString()?.toIntOrNull() ?: 0)
                            })
                        }
                    }
                    blocks.put(blockData)
                }
            }
        }
        
        // Copies every collected entry into the output unchanged before the trailer is added.
        for (i in 0 until blocks.length()) {
            blockList.put(blocks.getJSONArray(i))
        }
        
        blockList.put(JSONObject().apply {
            put("ep", JSONArray().apply {
                // ep holds the largest grid index on each axis, so a size of 4 gives 3.
                put(cs.size[0] - 1)
                put(cs.size[1] - 1)
                put(cs.size[2] - 1)
            })
        })
        
        blockList.put(JSONArray().apply {
            cs.blockPalette.forEach { put(it.name) }
        })
        
        return blockList.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Writes one array per entity first, then the block arrays with positions stored as deltas,
     * then the palette names, with no header.
     */
    fun encodeV6(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        val blockList = JSONArray()
        
        for (entityMap in cs.entityNbt) {
            // An entity is skipped when it lacks a Pos list or its first three elements are not
            // numbers; coordinates are cut to integers with toInt, so 3.7 becomes 3.
            val pos = entityMap["Pos"]?.second as? List<*> ?: continue
            val x = (pos[0] as? Number)?.toInt() ?: continue
            val y = (pos[1] as? Number)?.toInt() ?: continue
            val z = (pos[2] as? Number)?.toInt() ?: continue
            
            blockList.put(JSONArray().apply {
                put(x)
                put(y)
                put(z)
                // The identifier is written twice, first without and then with the minecraft:
                // prefix.
                put(entityMap["identifier"]?.second?.toString()?.removePrefix("minecraft:") ?: "")
                put(entityMap["identifier"]?.second?.toString() ?: "")
            })
        }
        
        // Block positions are written relative to the previously written block
        val lastPos = intArrayOf(0, 0, 0)
        for (x in 0 until cs.size[0]) {
            for (y in 0 until cs.size[1]) {
                for (z in 0 until cs.size[2]) {
                    val idx = cs.indexOf(x, y, z)
                    val palIdx = cs.blockIndex[idx]
                    if (palIdx !in cs.blockPalette.indices) continue
                    val state = cs.blockPalette[palIdx]
                    if (ignoreAir && state.name == "minecraft:air") continue
                    
                    val blockData = JSONArray()
                    // Deltas are taken from the last kept block, starting from (0,0,0), and
                    // skipped cells do not move it. Blocks at (0,0,1) and (0,0,3), with air at
                    // (0,0,2) skipped, write (0,0,1) and then (0,0,2).
                    blockData.put(x - lastPos[0])
                    blockData.put(y - lastPos[1])
                    blockData.put(z - lastPos[2])
                    
                    // Unlike V5, there is no kind tag; command blocks write aux and then the kind
                    // id, and other blocks write the palette index and then aux.
                    if (state.name in commandBlockIds) {
                        blockData.put(state.dataValue.second)
                        blockData.put(commandBlockIds[state.name])
                    } else {
                        blockData.put(palIdx)
                        blockData.put(state.dataValue.second)
                    }
                    
                    // lastPos is updated only for blocks that reach this point, so the next delta
                    // is taken from this block.
                    lastPos[0] = x
                    lastPos[1] = y
                    lastPos[2] = z
                    
                    val nbt = cs.blockNbt[idx]
                    if (nbt != null) {
                        // The item list or the command object is appended after the five base
                        // values as a sixth element.
                        if ("Items" in nbt) {
                            blockData.put(JSONArray().apply {
                                val items = nbt["Items"]?.second as? List<*> ?: emptyList<Pair<Int, Any?>>()
                                items.forEach { itemEntry ->
                                    val itemPair = itemEntry as? Pair<Int, Any?> ?: return@forEach
                                    val itemMap = itemPair.second as? Map<String, Pair<Int, Any?>> ?: return@forEach
                                    
                                    put(JSONObject().apply {
                                        // Unlike V5, an item without a Name is still written, with
                                        // a null ns value.
                                        put("ns", itemMap["Name"]?.second?.toString()?.removePrefix("minecraft:"))
                                        put("aux", itemMap["Damage"]?.second?.toString()?.toIntOrNull() ?: 0)
                                        put("num", itemMap["Count"]?.second?.toString()?.toIntOrNull() ?: 1)
                                        put("slot", itemMap["Slot"]?.second?.toString()?.toIntOrNull() ?: 0)
                                    })
                                }
                            })
                        } else if (state.name in commandBlockIds) {
                            blockData.put(JSONObject().apply {
                                put("auto", nbt["auto"]?.second?.toString()?.toIntOrNull() != 0)
                                put("condition", state.states["conditional_bit"] == true)
                                put("cmd", nbt["Command"]?.second?.toString() ?: "")
                                put("name", nbt["CustomName"]?.second?.toString() ?: "")
                                put("delay", nbt["TickDelay"]?.second?.toString()?.toIntOrNull() ?: 0)
                            })
                        }
                    }
                    blockList.put(blockData)
                }
            }
        }
        
        blockList.put(JSONArray().apply {
            cs.blockPalette.forEach { put(it.name) }
        })
        
        return blockList.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Produces exactly the same output as encodeV6.
     */
    fun encodeV7(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        return encodeV6(cs, ignoreAir)
    }
}
