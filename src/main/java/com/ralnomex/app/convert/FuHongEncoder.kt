/*
 * Encodes a CommonStructure as a JSON document with three parts: BlocksList, the palette names in
 * palette order so that a palette index is also a list position; Build_Info, holding
 * ConvertVersion; and FuHongBuild, a list of chunk objects. encodeV3 scans every cell once, shifts
 * it by the structure origin into world coordinates, and files it under a 32-block column chunk
 * and then under its palette index and data value. encodeV6 reuses that output and only rewrites
 * the version number.
 */
package com.ralnomex.app.convert

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

/**
 * Encodes a CommonStructure as FuHong JSON: blocks are grouped into 32x32
 * chunks, with one array per palette index and data value in each chunk.
 */
object FuHongEncoder {

    /** Encode with ConvertVersion 5. */
    fun encodeV3(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        val root = JSONObject()

        // Block palette
        val blocksList = JSONArray()
        for (bd in cs.blockPalette) {
            blocksList.put(bd.name)
        }
        root.put("BlocksList", blocksList)

        // Build info
        val buildInfo = JSONObject()
        buildInfo.put("ConvertVersion", 5)
        root.put("Build_Info", buildInfo)

        // Gather blocks into chunk map
        val fuHongBuild = JSONArray()
        val chunkMap = mutableMapOf<Pair<Int, Int>, JSONObject>()
        // Uses the same chunk key as chunkMap; each inner map holds one block array per (palette
        // index, data value) pair, and these are copied into their chunk after the scan.
        val chunkBlockArrays = mutableMapOf<Pair<Int, Int>?, MutableMap<Pair<Int, Any>, JSONArray>>()

        val sx = cs.size[0]; val sy = cs.size[1]; val sz = cs.size[2]
        for (x in 0 until sx) for (y in 0 until sy) for (z in 0 until sz) {
            val bi = cs.indexOf(x, y, z)
            val palIdx = cs.blockIndex[bi]
            // Indices outside the palette, such as negative values, mark cells with no block and
            // are skipped; air is dropped only when ignoreAir is set.
            if (palIdx < 0 || palIdx >= cs.blockPalette.size) continue
            val bd = cs.blockPalette[palIdx]
            if (ignoreAir && bd.name == "minecraft:air") continue

            val wx = x + cs.origin[0]
            val wy = y + cs.origin[1]
            val wz = z + cs.origin[2]
            // floorDiv rounds toward negative infinity, so wx = -1 gives chunk start -32 rather
            // than 0, and wx = 33 gives 32; the key has only x and z, so a chunk spans the full
            // height.
            val chunkKey = Pair(Math.floorDiv(wx, 32) * 32, Math.floorDiv(wz, 32) * 32)

            var chunk = chunkMap[chunkKey]
            if (chunk == null) {
                chunk = JSONObject()
                chunk.put("startX", chunkKey.first)
                chunk.put("startZ", chunkKey.second)
                chunk.put("block", JSONArray())
                chunkMap[chunkKey] = chunk
            }

            val blockKey = Pair(palIdx, bd.dataValue.second)
            var chunkBaMap = chunkBlockArrays[chunkKey]
            if (chunkBaMap == null) {
                chunkBaMap = mutableMapOf()
                chunkBlockArrays[chunkKey] = chunkBaMap
            }

            var ba = chunkBaMap[blockKey]
            if (ba == null) {
                // Per-block array: [id, data, x_array, y_array, z_array], plus an NBT list added on demand
                ba = JSONArray()
                ba.put(palIdx)
                ba.put(bd.dataValue.second)
                ba.put(JSONArray()) // x array
                ba.put(JSONArray()) // y array
                ba.put(JSONArray()) // z array
                chunkBaMap[blockKey] = ba
            }

            // X and z are stored as offsets inside the chunk (wx = -1 in chunk -32 becomes 31),
            // while y stays a world coordinate; the three lists grow together, one position per
            // block.
            ba.getJSONArray(2).put(wx - chunkKey.first)
            ba.getJSONArray(3).put(wy)
            ba.getJSONArray(4).put(wz - chunkKey.second)

            // Handle block NBT for blocks with tile entity data
            val nbtData = cs.blockNbt[bi]
            if (nbtData != null) {
                // The sixth element is created the first time a block in this group has NBT;
                // entries are appended only for blocks that match one of the cases below.
                if (ba.length() < 6) ba.put(JSONArray()) // 6th element list
                val nbtList = ba.getJSONArray(5)
                val nbtEntry = JSONArray()
                when {
                    // Command blocks give a four-item entry of command text, tick delay, auto flag
                    // and custom name; each NBT value is the second half of a Pair, and numbers
                    // are parsed from its text, defaulting to 0.
                    bd.name.endsWith("command_block") -> {
                        val cmd = nbtData["Command"]?.second?.toString() ?: ""
                        nbtEntry.put(cmd)
                        val tickDelay = nbtData["TickDelay"]?.second?.toString()?.toIntOrNull() ?: 0
                        nbtEntry.put(tickDelay)
                        val auto = nbtData["auto"]?.second?.toString()?.toIntOrNull() ?: 0
                        nbtEntry.put(auto)
                        val customName = nbtData["CustomName"]?.second?.toString() ?: ""
                        nbtEntry.put(customName)
                        nbtList.put(nbtEntry)
                    }
                    // Signs take the Text of the FrontText compound, then a top-level Text, then
                    // an empty string, and add it as a plain string.
                    bd.name.endsWith("_sign") || bd.name.endsWith("hanging_sign") -> {
                        @Suppress("UNCHECKED_CAST")
                        val text = (nbtData["FrontText"]?.second?.let { it as? Map<String, Any> }
                            ?.get("Text") as Pair<*, *>?)?.second?.toString()
                            ?: nbtData["Text"]?.second?.toString() ?: ""
                        nbtList.put(text)
                    }
                    nbtData.containsKey("Items") -> {
                        val items = JSONArray()
                        @Suppress("UNCHECKED_CAST")
                        val itemList = (nbtData["Items"]?.second as? List<Any>) ?: emptyList()
                        // Only items held as a Pair whose second half is a map are kept; each
                        // becomes [Name, Damage, Count, Slot], with Count defaulting to 1.
                        for (item in itemList) {
                            if (item is Pair<*, *> && item.second is Map<*, *>) {
                                @Suppress("UNCHECKED_CAST")
                                val imap = item.second as Map<String, Any>
                                val ia = JSONArray()
                                ia.put((imap["Name"] as Pair<*, *>?)?.second?.toString() ?: "")
                                ia.put((imap["Damage"] as Pair<*, *>?)?.second?.toString()?.toIntOrNull() ?: 0)
                                ia.put((imap["Count"] as Pair<*, *>?)?.second?.toString()?.toIntOrNull() ?: 1)
                                ia.put((imap["Slot"] as Pair<*, *>?)?.second?.toString()?.toIntOrNull() ?: 0)
                                items.put(ia)
                            }
                        }
                        nbtList.put(items)
                    }
                }
            }
        }

        // Deposit arrays into chunks
        for ((chunkKey, chunk) in chunkMap) {
            val blocks = chunk.getJSONArray("block")
            for (ba in (chunkBlockArrays[chunkKey]?.values ?: emptyList())) {
                blocks.put(ba)
            }
            fuHongBuild.put(chunk)
        }

        root.put("FuHongBuild", fuHongBuild)
        return root.toString().toByteArray(Charsets.UTF_8)
    }

    /** Same output as encodeV3, with ConvertVersion set to 6. */
    fun encodeV6(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        // Parses the encodeV3 text back into a JSONObject so that only ConvertVersion changes.
        val baseData = encodeV3(cs, ignoreAir)
        val json = JSONObject(String(baseData, Charsets.UTF_8))
        json.getJSONObject("Build_Info").put("ConvertVersion", 6)
        return json.toString().toByteArray(Charsets.UTF_8)
    }
}
