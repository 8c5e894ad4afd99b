/*
 * Reads KBDX bytes into a CommonStructure. The layout is a little-endian int count, then that many
 * 20-byte records of x, y, z, palette id and data value, then UTF-8 JSON filling the rest. The
 * JSON maps numeric keys to block ids and may hold a BlockEntityData array. Records are shifted so
 * each axis starts at 0 and become blocks through BlockMapper, and command block entities are
 * attached as NBT at the same shifted positions.
 */
package com.ralnomex.app.convert

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

object KbdxDecoder {
    fun decode(bytes: ByteArray): CommonStructure {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.size < 4) throw ConversionException("KBDX 数据不完整")
        val length = buffer.int
        // The check uses Long so a huge count cannot overflow. For a count of 3, at least 4 + 60 =
        // 64 bytes must be present.
        if (length < 0 || bytes.size.toLong() < 4L + length.toLong() * 20L) throw ConversionException("KBDX 数据不完整")
        val entries = mutableListOf<Triple<Int, Int, Int>>()
        val paletteIdByEntry = mutableMapOf<Int, Int>()
        val dataValueByEntry = mutableMapOf<Int, Int>()
        repeat(length) {
            val x = buffer.int
            val y = buffer.int
            val z = buffer.int
            val paletteId = buffer.int
            val dataValue = buffer.int
            entries.add(Triple(x, y, z))
            paletteIdByEntry[it] = paletteId
            dataValueByEntry[it] = dataValue
        }
        val jsonText = bytes.copyOfRange(buffer.position(), bytes.size).toString(Charsets.UTF_8)
        val obj = JSONObject(jsonText)
        val palette: MutableMap<Int, String> = mutableMapOf()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key == "BlockEntityData") continue
            // Keys that are not integers are ignored, so only numeric keys enter the palette.
            val id = key.toIntOrNull()
            if (id != null) {
                palette[id] = obj.getString(key)
            }
        }

        // With no records, the parsed palette and entities are dropped and an empty structure is
        // returned.
        if (entries.isEmpty()) return CommonStructure()
        val minPos = entries.reduce { a, b ->
            Triple(minOf(a.first, b.first), minOf(a.second, b.second), minOf(a.third, b.third))
        }
        val maxPos = entries.reduce { a, b ->
            Triple(maxOf(a.first, b.first), maxOf(a.second, b.second), maxOf(a.third, b.third))
        }
        val (minX, minY, minZ) = minPos
        val (maxX, maxY, maxZ) = maxPos
        // Size is the inclusive span per axis: x from -2 to 3 gives 3 - (-2) + 1 = 6.
        val structure = CommonStructure(intArrayOf(maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1))
        structure.origin = intArrayOf(minX, minY, minZ)

        structure.blockPalette.add(Block("minecraft:air", mapOf()))

        for ((i, entry) in entries.withIndex()) {
            val (x, y, z) = entry
            // A record whose palette id has no JSON entry leaves its cell unset.
            val p = paletteIdByEntry[i] ?: continue
            val idRaw = palette[p] ?: continue
            val d = dataValueByEntry[i] ?: 0
            // Only the text before the first dot of the palette name is passed on, together with
            // the data value.
            val (id, states) = BlockMapper.runawayDataValueTransforBlock(idRaw.substringBefore("."), d)
            structure.setBlock(x - minX, y - minY, z - minZ, Block(id, states))
        }

        val blockEntities = obj.optJSONArray("BlockEntityData") ?: JSONArray()
        for (i in 0 until blockEntities.length()) {
            val entity = blockEntities.optJSONObject(i) ?: continue
            val ex = entity.optInt("x") - minX
            val ey = entity.optInt("y") - minY
            val ez = entity.optInt("z") - minZ
            val id = entity.optString("id", "")
            if (id.endsWith("command_block")) {
                val command = entity.optString("Command", "")
                val customName = entity.optString("CustomName", "")
                val tickDelay = entity.optInt("TickDelay", 1)
                // A command block runs automatically when redstone is false or absent. The version
                // is 38 when ExecuteTest matches the command, otherwise 19.
                val auto = !entity.optBoolean("redstone", false)
                val isCond = entity.optInt("isConditional", 0) != 0
                val version = if (ExecuteTest.containsMatchIn(command)) 38 else 19
                val nbt = BlockEntity.generateCommandBlockNBT(
                    command, customName, tickDelay, auto, isCond, version
                )
                structure.setBlockNBT(ex, ey, ez, nbt)
            }
        }
        return structure
    }
}
