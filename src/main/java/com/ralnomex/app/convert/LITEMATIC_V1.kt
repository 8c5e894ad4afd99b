/*
 * Provides the Litematica NBT format as a StructureCodec: verify accepts a map with a Version
 * entry and a Regions child, and decode hands that map to LitematicDecoder. Encoding builds one
 * region named main from a CommonStructure. It first gives each distinct block a palette index,
 * then bit-packs those indices into a long array. Finally it assembles the metadata, region and
 * root compounds, which NbtParser writes with gzip.
 */
package com.ralnomex.app.convert

import java.util.HashMap
import kotlin.math.ceil
import kotlin.math.log2

object LITEMATIC_V1 : StructureCodec {
    override val name: String = "LITEMATIC_V1"
    override val tag: DataType = DataType.NBT
    override val canEncode: Boolean = true
    override val defaultExtension: String = ".litematic"

    override fun verify(data: Any): Boolean {
        if (data !is Map<*, *>) return false
        return NbtParser[data, "Version"] != null && NbtParser.child(data as Map<String, Pair<Int, Any?>>, "Regions") != null
    }

    @Suppress("UNCHECKED_CAST")
    override fun decode(data: Any): CommonStructure {
        return LitematicDecoder.decode(data as Map<String, Pair<Int, Any?>>)
    }

    override fun encode(structure: CommonStructure, ignoreAir: Boolean): ByteArray {
        val volume = structure.size[0] * structure.size[1] * structure.size[2]
        val paletteMap = HashMap<Block, Int>()
        val paletteList = ArrayList<Map<String, Any>>()
        val indices = IntArray(volume)
        for (x in 0 until structure.size[0]) {
            for (y in 0 until structure.size[1]) {
                for (z in 0 until structure.size[2]) {
                    // Indices run with x fastest, then z, then y. In a 2 by 3 by 4 structure, cell
                    // (1, 2, 3) lands at (2 * 4 + 3) * 2 + 1 = 23.
                    val idx = (y * structure.size[2] + z) * structure.size[0] + x
                    // Empty cells are stored as plain air, so every position has a palette entry.
                    val block = structure.getBlock(x, y, z) ?: Block("minecraft:air", emptyMap())
                    // Equal Block values share one palette entry. A new one gets the next list
                    // position, so the first block seen is index 0.
                    val paletteIndex = paletteMap.getOrPut(block) {
                        val newIdx = paletteList.size
                        val blockMap = HashMap<String, Any>()
                        blockMap["Name"] = NbtTags.STRING to block.name
                        // Properties is written only when the block has states, each value
                        // converted to its string form.
                        if (block.states.isNotEmpty()) {
                            val props = HashMap<String, Any>()
                            block.states.forEach { (k, v) -> props[k] = NbtTags.STRING to v.toString() }
                            blockMap["Properties"] = NbtTags.COMPOUND to props
                        }
                        paletteList.add(blockMap)
                        newIdx
                    }
                    indices[idx] = paletteIndex
                }
            }
        }
        
        // Each entry gets enough bits for the largest index, with a minimum of 2. Five palette
        // entries need ceil(log2 5) = 3 bits, and a single entry still gets 2.
        val paletteBits = ceil(log2(paletteList.size.toDouble())).toInt().coerceAtLeast(2)
        
        // Pack indices
        val longCount = (volume * paletteBits + 63) / 64
        // The long count rounds up: 100 cells at 5 bits take 500 bits, so (500 + 63) / 64 = 8
        // longs.
        val blockStates = LongArray(longCount)
        var currentLong = 0
        var bitOffset = 0
        for (i in 0 until volume) {
            val index = indices[i]
            // Entries fill each long from the low bits upward. With 5 bits at offset 60, the low 4
            // bits land here and the shift on the next line moves the top bit down by 64 - 60 = 4.
            blockStates[currentLong] = blockStates[currentLong] or ((index.toLong() and ((1L shl paletteBits) - 1L)) shl bitOffset)
            // An entry that crosses into the next long keeps its upper bits there
            if (bitOffset + paletteBits > 64) blockStates[currentLong + 1] = index.toLong() ushr (64 - bitOffset)
            bitOffset += paletteBits
            if (bitOffset >= 64) {
                bitOffset -= 64
                currentLong++
            }
        }
        
        val currentTime = System.currentTimeMillis() / 1000
        val metadata = HashMap<String, Any>()
        metadata["Name"] = NbtTags.STRING to "Converted"
        metadata["Author"] = NbtTags.STRING to "StructureConverter"
        metadata["Description"] = NbtTags.STRING to ""
        metadata["RegionCount"] = NbtTags.INT to 1
        metadata["TimeCreated"] = NbtTags.LONG to currentTime
        metadata["TimeModified"] = NbtTags.LONG to currentTime
        // Both totals count every cell, air included.
        metadata["TotalBlocks"] = NbtTags.INT to volume
        metadata["TotalVolume"] = NbtTags.INT to volume
        
        val regionMap = HashMap<String, Any>()
        // The region is always placed at 0, 0, 0, so the structure's origin is not written.
        regionMap["Position"] = NbtTags.COMPOUND to mapOf("x" to (NbtTags.INT to 0), "y" to (NbtTags.INT to 0), "z" to (NbtTags.INT to 0))
        regionMap["Size"] = NbtTags.COMPOUND to mapOf("x" to (NbtTags.INT to structure.size[0]), "y" to (NbtTags.INT to structure.size[1]), "z" to (NbtTags.INT to structure.size[2]))
        regionMap["BlockStatePalette"] = NbtTags.LIST to paletteList
        regionMap["BlockStates"] = NbtTags.LONG_ARRAY to blockStates
        regionMap["Entities"] = NbtTags.LIST to ArrayList<Any>()
        regionMap["PendingBlockTicks"] = NbtTags.LIST to ArrayList<Any>()
        regionMap["PendingFluidTicks"] = NbtTags.LIST to ArrayList<Any>()
        
        val regions = HashMap<String, Any>()
        regions["main"] = NbtTags.COMPOUND to regionMap
        
        val root = HashMap<String, Pair<Int, Any?>>()
        root["Version"] = NbtTags.INT to 6
        root["SubVersion"] = NbtTags.BYTE to 0.toByte()
        root["Metadata"] = NbtTags.COMPOUND to metadata
        root["Regions"] = NbtTags.COMPOUND to regions
        
        return NbtParser.write(root, "gzip")
    }
}
