/*
 * Turns structure bytes into a StructureInfo by matching them to a codec, decoding a
 * CommonStructure and scanning every cell to count blocks and cells with block NBT.
 */
package com.ralnomex.app.convert

/**
 * Extract human-readable metadata from any supported structure binary.
 */
object StructureInfoExtractor {

    fun extract(data: ByteArray): StructureInfo? {
        // Returns null when no codec recognises the data.
        val (raw, codec) = Codecs.getStructureDataAndType(data) ?: return null
        return try {
            extractFromCommon(codec.decode(raw), codec.name)
        } catch (e: Exception) {
            // A decode failure still returns the format names, with size and counts left at their
            // zero defaults.
            StructureInfo(codec.name, FormatSniffer.getFriendlyName(codec.name))
        }
    }

    fun extractFromCommon(structure: CommonStructure, formatName: String): StructureInfo {
        val w = structure.size[0]
        val h = structure.size[1]
        val l = structure.size[2]
        val volume = w * h * l
        var blockCount = 0
        var blockNbtCount = 0
        val uniqueBlocks = mutableSetOf<String>()

        // The loops visit all w*h*l cells, so the cost grows with volume.
        for (x in 0 until w) {
            for (y in 0 until h) {
                for (z in 0 until l) {
                    val block = structure.getBlock(x, y, z)
                    // Null cells and minecraft:air are left out of blockCount.
                    if (block != null && block.name != "minecraft:air") {
                        blockCount++
                        uniqueBlocks.add(block.name)
                    }
                    // NBT is counted for every cell, air included.
                    if (structure.getBlockNBT(x, y, z) != null) blockNbtCount++
                }
            }
        }

        return StructureInfo(
            format       = formatName,
            formatFriendly = FormatSniffer.getFriendlyName(formatName),
            width        = w,
            height       = h,
            length       = l,
            blockCount   = blockCount,
            paletteSize  = structure.blockPalette.size,
            entityCount  = structure.entityNbt.size,
            blockNbtCount = blockNbtCount,
            volume       = volume,
        )
    }
}
