/*
 * Serializes a CommonStructure into MianYang JSON bytes in the layout the decoder reads. Blocks
 * are grouped into 16-by-16 column chunks keyed by their floor-aligned start, and each block array
 * points into a "namespaces" list written from the palette in palette order. Command blocks with
 * block entity NBT get a sixth element holding URL-encoded SNBT filled into a fixed template.
 * Version 1 writes no entities and keeps "totalBlocks"; versions 2 and 3 add "entities" and store
 * the count as "totB".
 */
package com.ralnomex.app.convert

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object MianYangEncoder {
    fun encodeV1(cs: CommonStructure, ignoreAir: Boolean): ByteArray = encode(cs, ignoreAir, version = 1)
    fun encodeV2(cs: CommonStructure, ignoreAir: Boolean): ByteArray = encode(cs, ignoreAir, version = 2)
    fun encodeV3(cs: CommonStructure, ignoreAir: Boolean): ByteArray = encode(cs, ignoreAir, version = 3)

    private fun encode(cs: CommonStructure, ignoreAir: Boolean, version: Int): ByteArray {
        val result = JSONObject()
        result.put("version", version)
        // This is the length of blockIndex, counted before air or out-of-range cells are skipped,
        // not the number of block arrays written.
        result.put("totalBlocks", cs.blockIndex.size)
        // A placeholder, replaced by the palette names after all blocks are written.
        result.put("namespaces", JSONArray())
        result.put("posX", cs.origin[0])
        result.put("posY", cs.origin[1])
        result.put("posZ", cs.origin[2])
        result.put("error_check", false)
        result.put("version_name", "MianYang")
        result.put("version_number", 1)

        // Group by chunk
        val chunks = mutableMapOf<Pair<Int, Int>, JSONObject>()
        for (x in 0 until cs.size[0]) {
            for (y in 0 until cs.size[1]) {
                for (z in 0 until cs.size[2]) {
                    val idx = cs.indexOf(x, y, z)
                    val paletteIdx = cs.blockIndex[idx]
                    // Cells whose palette index falls outside the palette are left out of the
                    // output.
                    if (paletteIdx < 0 || paletteIdx >= cs.blockPalette.size) continue
                    val block = cs.blockPalette[paletteIdx]

                    if (ignoreAir && block.name == "minecraft:air") continue

                    val posX = cs.origin[0] + x
                    val posY = cs.origin[1] + y
                    val posZ = cs.origin[2] + z

                    // floorDiv rounds toward negative infinity. So posX -1 gives chunk start -16
                    // and in-chunk offset 15, while posX 17 gives start 16 and offset 1.
                    val chunkXi = Math.floorDiv(posX, 16) * 16
                    val chunkZi = Math.floorDiv(posZ, 16) * 16
                    val chunkKey = Pair(chunkXi, chunkZi)

                    val chunk = chunks.getOrPut(chunkKey) {
                        JSONObject().apply {
                            put("startX", chunkXi)
                            put("startZ", chunkZi)
                            put("blocks", JSONArray())
                        }
                    }

                    val blockArr = JSONArray()
                    blockArr.put(paletteIdx)
                    blockArr.put(block.dataValue.second)
                    blockArr.put(posX - chunkXi)
                    // y stays absolute; only x and z are stored relative to the chunk start, as
                    // the decoder expects.
                    blockArr.put(posY)
                    blockArr.put(posZ - chunkZi)

                    val blockEntityNbt = cs.blockNbt[idx]
                    // Only the three block names in lpCommandMode get command data, and only when
                    // the cell has block entity NBT.
                    if (blockEntityNbt != null && lpCommandMode.containsKey(block.name)) {
                        // Tags each state value for SNBT: a Boolean becomes byte 1 or 0, an Int
                        // becomes an int, and anything else becomes its string form.
                        fun comp(input: Map<String, Any?>): Map<String, Pair<Int, Any?>> {
                            val f = mutableMapOf<String, Pair<Int, Any?>>()
                            input.forEach { (k, v) ->
                                f[k] = when (v) {
                                    is Boolean -> Pair(NbtTags.BYTE, if (v) 1 else 0)
                                    is Int -> Pair(NbtTags.INT, v)
                                    else -> Pair(NbtTags.STRING, v.toString())
                                }
                            }
                            return f
                        }
                        val blockNbt = mutableMapOf<String, Pair<Int, Any?>>()
                        blockNbt["name"] = Pair(NbtTags.STRING, block.name)
                        blockNbt["states"] = Pair(NbtTags.COMPOUND, comp(block.states))
                        blockNbt["val"] = Pair(NbtTags.SHORT, block.dataValue.second.toShort())
                        blockNbt["version"] = Pair(NbtTags.INT, 17959425)
                        val blockNbtStr = SnbtWriter.writeSnbt(blockNbt, false)

                        val command = blockEntityNbt["Command"]?.second?.toString() ?: ""
                        val customName = blockEntityNbt["CustomName"]?.second?.toString() ?: ""
                        // Values are read through toString, so they parse whether stored as
                        // numbers or strings. Missing ones default to empty, 0, or version 19, the
                        // same defaults the decoder uses.
                        val auto = blockEntityNbt["auto"]?.second?.toString()?.toIntOrNull() ?: 0
                        val tickDelay = blockEntityNbt["TickDelay"]?.second?.toString()?.toIntOrNull() ?: 0
                        val cbVersion = blockEntityNbt["Version"]?.second?.toString()?.toIntOrNull() ?: 19

                        // Arguments fill the template in this order: command, name, the
                        // lpCommandMode value, the conditional flag, a redstone mode set to 1
                        // exactly when auto is 0, tick delay, version, auto, and conditionMet
                        // copied from the conditional flag. The template puts "\",CustomName"
                        // right after the command and "\",ExecuteOnFirstTick" right after the
                        // name, which are what the decoder's patterns anchor on.
                        val completeNBT = String.format(
                            nbtTemplate,
                            command, customName, lpCommandMode[block.name],
                            if (block.states["conditional_bit"] == true) 1 else 0,
                            if (auto == 0) 1 else 0,
                            tickDelay, cbVersion, auto,
                            if (block.states["conditional_bit"] == true) 1 else 0
                        )

                        val cbInfo = JSONObject().apply {
                            put("blockNBT", URLEncoder.encode(blockNbtStr, "UTF-8"))
                            put("blockCompleteNBT", URLEncoder.encode(completeNBT, "UTF-8"))
                        }
                        // The command block object is stored as a JSON string inside the block
                        // array, and the decoder parses it back with JSONObject.
                        blockArr.put(cbInfo.toString())
                    }

                    chunk.getJSONArray("blocks").put(blockArr)
                }
            }
        }

        val chunkedArr = JSONArray()
        for (chunk in chunks.values) chunkedArr.put(chunk)
        result.put("chunkedBlocks", chunkedArr)

        // Namespaces
        val nsArr = JSONArray()
        // Palette order is kept, so each block array's first element indexes this list directly.
        cs.blockPalette.forEach { nsArr.put(it.name) }
        result.put("namespaces", nsArr)

        // Entities (v2+)
        if (version >= 2) {
            val entitiesArr = JSONArray()
            for (entity in cs.entityNbt) {
                // An entity is skipped if its Pos is missing or not a list, or if one of its first
                // three entries is not a number.
                val pos = entity["Pos"]?.second as? List<*> ?: continue
                val px = pos[0] as? Number ?: continue
                val py = pos[1] as? Number ?: continue
                val pz = pos[2] as? Number ?: continue
                val entArr = JSONArray()
                // Pos is relative to the structure, so adding the origin restores absolute
                // coordinates. Fractional parts are dropped, so 2.7 becomes 2.
                entArr.put(px.toInt() + cs.origin[0])
                entArr.put(py.toInt() + cs.origin[1])
                entArr.put(pz.toInt() + cs.origin[2])
                // Name and identifier follow the coordinates, in the order the decoder reads them
                // back.
                entArr.put(entity["CustomName"]?.second?.toString() ?: "")
                entArr.put(entity["identifier"]?.second?.toString() ?: "")
                entitiesArr.put(entArr)
            }
            result.put("entities", entitiesArr)

            if (version >= 2) {
                // v2+ stores the block count under totB instead of totalBlocks
                result.remove("totalBlocks")
                result.put("totB", cs.blockIndex.size)
            }
        }

        return result.toString().toByteArray(Charsets.UTF_8)
    }

    private val lpCommandMode = mapOf(
        "minecraft:command_block" to 0,
        "minecraft:repeating_command_block" to 1,
        "minecraft:chain_command_block" to 2
    )

    private const val nbtTemplate = "{Command:\"%s\",CustomName:\"%s\",ExecuteOnFirstTick:0b,LPCommandMode:%s,LPCondionalMode:%sb,LPRedstoneMode:%sb,LastExecution:0l,LastOutput:\"\",LastOutputParams:[],SuccessCount:0,TickDelay:%s,TrackOutput:1b,Version:%s,auto:%sb,conditionMet:%sb,powered:0b}"
}
