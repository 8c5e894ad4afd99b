/*
 * Converts MianYang JSON into a CommonStructure by walking "chunkedBlocks" twice. The first pass
 * collects absolute positions to find the bounding box. The second pass places each block relative
 * to the box's minimum corner and, if a block array has a sixth element, parses command block data
 * from it. Block names come from the "namespaces" list, indexed by each block's first element, and
 * entities are read only when the caller asks for them.
 */
package com.ralnomex.app.convert

import java.net.URLDecoder
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object MianYangDecoder {
    /**
     * Version 1 input carries no entities, so its "entities" array is never read; V2 and V3 decode
     * the same way.
     */
    fun decodeV1(root: JSONObject): CommonStructure = decode(root, hasEntities = false)
    fun decodeV2(root: JSONObject): CommonStructure = decode(root, hasEntities = true)
    fun decodeV3(root: JSONObject): CommonStructure = decode(root, hasEntities = true)

    /**
     * Each pattern uses lookbehind and lookahead to pull one field's bare value out of the
     * URL-decoded command block SNBT. DOT_MATCHES_ALL lets a command or name span line breaks.
     */
    private val commandMatch = Regex("(?<=Command:\").*(?=\",CustomName)", RegexOption.DOT_MATCHES_ALL)
    private val customNameMatch = Regex("(?<=CustomName:\").*(?=\",ExecuteOnFirstTick)", RegexOption.DOT_MATCHES_ALL)
    /**
     * Matches the digits of a byte value, so "auto:1b" yields "1".
     */
    private val autoMatch = Regex("(?<=auto:)-?[0-9]+(?=b)")
    private val tickDelayMatch = Regex("(?<=TickDelay:)-?[0-9]+(?=,)")
    private val versionMatch = Regex("(?<=Version:)-?[0-9]+(?=,)")

    private fun decode(root: JSONObject, hasEntities: Boolean): CommonStructure {
        val chunked = root.optJSONArray("chunkedBlocks") ?: JSONArray()

        // compute bounding box
        val positions = mutableListOf<Triple<Int, Int, Int>>()
        for (ci in 0 until chunked.length()) {
            val chunk = chunked.getJSONObject(ci)
            val chunkX = chunk.optInt("startX")
            val chunkZ = chunk.optInt("startZ")
            val blocks = chunk.optJSONArray("blocks") ?: continue
            for (bi in 0 until blocks.length()) {
                val arr = blocks.getJSONArray(bi)
                // Each block array is [paletteIndex, dataValue, x offset in chunk, absolute y, z
                // offset in chunk, optional command block JSON]. Adding the chunk start makes x
                // and z absolute.
                positions.add(Triple(chunkX + arr.optInt(2), arr.optInt(3), chunkZ + arr.optInt(4)))
            }
        }

        // With no blocks there is no box to size, and the reduce calls below would throw on an
        // empty list.
        if (positions.isEmpty()) {
            return CommonStructure()
        }

        val minT = positions.reduce { acc, t -> Triple(min(acc.first, t.first), min(acc.second, t.second), min(acc.third, t.third)) }
        val maxT = positions.reduce { acc, t -> Triple(max(acc.first, t.first), max(acc.second, t.second), max(acc.third, t.third)) }

        // Size counts both ends, so x from 3 to 7 gives 5.
        val size = intArrayOf(maxT.first - minT.first + 1, maxT.second - minT.second + 1, maxT.third - minT.third + 1)
        val cs = CommonStructure(size)
        cs.origin = intArrayOf(minT.first, minT.second, minT.third)
        // Air is added as the first palette entry before any block is set.
        cs.blockPalette.add(Block("minecraft:air", emptyMap()))

        // Build namespace list
        val namespaceList = mutableListOf<String>()
        val namespaces = root.optJSONArray("namespaces")
        if (namespaces != null) {
            for (i in 0 until namespaces.length()) {
                namespaceList.add(namespaces.optString(i))
            }
        } else if (root.has("namespaces")) {
            // single namespace string
            namespaceList.add(root.optString("namespaces"))
        }

        for (ci in 0 until chunked.length()) {
            val chunk = chunked.getJSONObject(ci)
            val chunkX = chunk.optInt("startX")
            val chunkZ = chunk.optInt("startZ")
            val blocks = chunk.optJSONArray("blocks") ?: continue
            for (bi in 0 until blocks.length()) {
                val arr = blocks.getJSONArray(bi)
                val paletteIdx = arr.optInt(0)
                val dataValue = arr.optInt(1)
                val localX = chunkX + arr.optInt(2) - minT.first
                val localY = arr.optInt(3) - minT.second
                val localZ = chunkZ + arr.optInt(4) - minT.third

                // A palette index past the end of the namespace list falls back to air instead of
                // failing.
                val ns = namespaceList.getOrNull(paletteIdx) ?: "minecraft:air"
                val (blockId, states) = BlockMapper.runawayDataValueTransforBlock(ns, dataValue)
                val block = Block(blockId, states)
                // Subtracting the minimum corner puts the lowest block at 0,0,0.
                cs.setBlock(localX, localY, localZ, block)

                // Command block NBT
                if (arr.length() > 5) {
                    // Any failure here, such as a sixth element that is not JSON or bad
                    // percent-encoding, drops only the NBT. The block itself was already set
                    // above.
                    try {
                        val cbNBT = arr.optString(5)
                        val cb = JSONObject(cbNBT)
                        val encoded = cb.optString("blockCompleteNBT")
                        val completeNBT = URLDecoder.decode(encoded, "UTF-8")

                        val command = commandMatch.find(completeNBT)?.value ?: ""
                        val customName = customNameMatch.find(completeNBT)?.value ?: ""
                        val autoVal = autoMatch.find(completeNBT)?.value?.toIntOrNull() ?: 0
                        val tickDelay = tickDelayMatch.find(completeNBT)?.value?.toIntOrNull() ?: 0
                        // Fields missing from the SNBT default to an empty string or 0, and the
                        // version defaults to 19.
                        val version = versionMatch.find(completeNBT)?.value?.toIntOrNull() ?: 19

                        cs.setBlockNBT(localX, localY, localZ,
                            BlockEntity.generateCommandBlockNBT(
                                command, customName, tickDelay, autoVal != 0,
                                block.states["conditional_bit"] == true, version))
                    } catch (_: Exception) {
                        // skip unparseable command block NBT
                    }
                }
            }
        }

        // Entities
        if (hasEntities) {
            val entities = root.optJSONArray("entities")
            if (entities != null) {
                for (ei in 0 until entities.length()) {
                    val pos = intArrayOf(0, 0, 0)
                    val arr = entities.getJSONArray(ei)
                    pos[0] = arr.optInt(0) - minT.first
                    pos[1] = arr.optInt(1) - minT.second
                    // Entity arrays are [x, y, z, customName, identifier]. Their absolute
                    // coordinates are shifted into the same local frame as the blocks, and an
                    // empty name becomes null.
                    pos[2] = arr.optInt(2) - minT.third
                    val identifier = arr.optString(4)
                    val customName = arr.optString(3).ifEmpty { null }
                    val entityTag = BlockEntity.generateEntity(identifier, pos, customName)
                    if (entityTag != null) cs.entityNbt.add(entityTag)
                }
            }
        }

        return cs
    }
}
