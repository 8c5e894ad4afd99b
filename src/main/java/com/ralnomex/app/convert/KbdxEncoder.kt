/*
 * Writes a CommonStructure in the KBDX layout: a little-endian count, one 20-byte record per kept
 * cell, then a UTF-8 JSON object. Cells are visited with x outermost and z innermost, and each
 * record holds local coordinates, a palette number and a data value. The JSON carries the
 * number-to-id palette and a BlockEntityData array built from block NBT. Records are gathered as
 * JSON arrays first, so the count is known before the binary prefix is sized.
 */
package com.ralnomex.app.convert

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

object KbdxEncoder {
    fun encode(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        // These are the mode numbers for the three command block kinds. They are used both as the
        // record's data value and as the entity's Mode.
        val commandBlockMode = mapOf(
            "minecraft:command_block" to 0,
            "minecraft:repeating_command_block" to 1,
            "minecraft:chain_command_block" to 2,
        )
        val indexMap = mutableMapOf<String, Int>()
        val blockData = JSONArray()
        val commandData = JSONArray()
        for (x in 0 until cs.size[0]) {
            for (y in 0 until cs.size[1]) {
                for (z in 0 until cs.size[2]) {
                    val index = cs.indexOf(x, y, z)
                    val paletteIdx = cs.blockIndex[index]
                    // Cells whose palette index falls outside the palette are skipped and produce
                    // no record.
                    if (paletteIdx !in cs.blockPalette.indices) continue
                    val blockObject = cs.blockPalette[paletteIdx]
                    if (ignoreAir && blockObject.name == "minecraft:air") continue
                    val runawayId = blockObject.runawayID
                    // Palette numbers start at 1 and follow first appearance of each runawayID. If
                    // stone then dirt appear, they get 1 and 2, and later stone cells reuse 1.
                    val mappedIndex = indexMap.getOrPut(runawayId) { indexMap.size + 1 }
                    val record = JSONArray()
                    record.put(x)
                    record.put(y)
                    record.put(z)
                    record.put(mappedIndex)
                    if (commandBlockMode.containsKey(blockObject.name)) {
                        record.put(commandBlockMode[blockObject.name])
                    } else {
                        record.put(blockObject.dataValue.second)
                    }
                    blockData.put(record)

                    if (cs.blockNbt.containsKey(index)) {
                        val nbt = cs.blockNbt[index]
                        // The record is already added, so an NBT entry without an id drops only
                        // the block entity, not the block.
                        val id = nbt?.get("id")?.second?.toString() ?: continue
                        val js = JSONObject()
                        js.put("Command", nbt["Command"]?.second?.toString() ?: "")
                        js.put("CustomName", nbt["CustomName"]?.second?.toString() ?: "")
                        js.put("ExecuteOnFirstTick", true)
                        js.put("LastOutput", "")
                        js.put("Mode", commandBlockMode[blockObject.name] ?: 0)
                        js.put("TickDelay", nbt["TickDelay"]?.second?.toString()?.toIntOrNull() ?: 0)
                        js.put("TrackOutput", true)
                        js.put("id", blockObject.name.removePrefix("minecraft:"))
                        js.put("isConditional", nbt["conditionalMode"]?.second?.toString()?.toIntOrNull() ?: 0)
                        // redstone is true only when auto reads as the integer 0. A missing or
                        // non-numeric auto gives false.
                        js.put("redstone", nbt["auto"]?.second?.toString()?.toIntOrNull() == 0)
                        js.put("x", x)
                        js.put("y", y)
                        js.put("z", z)
                        commandData.put(js)
                    }
                }
            }
        }
        val jsonObject = JSONObject()
        jsonObject.put("BlockEntityData", commandData)
        // Palette numbers become string keys beside BlockEntityData, the shape the decoder's key
        // loop expects.
        for ((key, value) in indexMap) {
            jsonObject.put(value.toString(), key)
        }
        val out = ByteArrayOutputStream()
        // The buffer holds exactly 4 bytes for the count plus 20 per record, so 10 records need
        // 204 bytes.
        val prefix = ByteBuffer.allocate(4 + blockData.length() * 20).order(ByteOrder.LITTLE_ENDIAN)
        prefix.putInt(blockData.length())
        for (i in 0 until blockData.length()) {
            val item = blockData.getJSONArray(i)
            prefix.putInt(item.getInt(0))
            prefix.putInt(item.getInt(1))
            prefix.putInt(item.getInt(2))
            prefix.putInt(item.getInt(3))
            prefix.putInt(item.getInt(4))
        }
        out.write(prefix.array())
        val json = jsonObject.toString().toByteArray(Charsets.UTF_8)
        out.write(json)
        return out.toByteArray()
    }
}
