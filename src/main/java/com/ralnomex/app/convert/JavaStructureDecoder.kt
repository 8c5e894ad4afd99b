/*
 * Converts a Java Edition structure NBT compound into a CommonStructure. It validates size,
 * translates each palette entry through BlockMapper, and places each block entry at its position.
 * When the translated palette has no air, an air block is prepended and every state index shifts
 * up by one. Positions whose palette entry carries a water flag also get the wIdx block set as
 * their contained block.
 */
package com.ralnomex.app.convert

object JavaStructureDecoder {
    fun decode(root: Map<String, Pair<Int, Any?>>): CommonStructure {
        val size = (NbtParser.get(root, "size") as? List<*>)?.map { (it as Number).toInt() }?.toIntArray() ?: throw ConversionException("JAVASTRUCTURE size 无效")
        // Rejects fewer than three dimensions, any negative dimension, or a volume over
        // Int.MAX_VALUE; for example, 2000×2000×600 = 2.4e9 fails.
        if (size.size < 3 || size[0] < 0 || size[1] < 0 || size[2] < 0 ||
            size[0].toLong() * size[1].toLong() * size[2].toLong() > Int.MAX_VALUE
        ) throw ConversionException("JAVASTRUCTURE size 无效")
        val structure = CommonStructure(size)
        // This air entry is discarded when blockPalette is reassigned from the translated palette
        // below.
        structure.blockPalette.add(Block("minecraft:air", emptyMap()))

        @Suppress("UNCHECKED_CAST")
        val palette = NbtParser.get(root, "palette") as? List<Map<String, Pair<Int, Any?>>> ?: throw ConversionException("palette 无效")
        @Suppress("UNCHECKED_CAST")
        val blocks = NbtParser.get(root, "blocks") as? List<Map<String, Pair<Int, Any?>>> ?: emptyList()

        // 转换调色板
        var hasAir = false
        val palBlocks = palette.map { jblk ->
            val name = NbtParser.get(jblk, "Name")?.toString() ?: "minecraft:air"
            val props = NbtParser.child(jblk, "Properties") ?: emptyMap<String, Pair<Int, Any?>>()
            val je = mutableMapOf<String, Any>()
            props.forEach { (k, v) ->
                je[k] = when (v.first) {
                    NbtTags.BYTE -> (v.second as Number).toInt() != 0
                    NbtTags.INT -> (v.second as Number).toInt()
                    else -> v.second.toString()
                }
            }
            val (bname, bstates, waterlogged) = BlockMapper.jeTransforBeBlock(name, je)
            val block = Block(bname, bstates, waterlogged)
            if (block.name == "minecraft:air") hasAir = true
            block
        }

        if (hasAir) structure.blockPalette = palBlocks.toMutableList()
        else structure.blockPalette = (listOf(Block("minecraft:air", emptyMap())) + palBlocks).toMutableList()

        val wIdx = InsertWater(structure.blockPalette)
        val wFlags = GetWaterTag(structure.blockPalette)
        // Entries are skipped without error if pos or state is missing or not numeric, if the
        // coordinates fall outside size, or if the shifted state falls outside the palette.
        for (bt in blocks) {
            val pos = NbtParser.get(bt, "pos") as? List<*> ?: continue
            val state = (NbtParser.get(bt, "state") as? Number)?.toInt() ?: continue
            val x = (pos.getOrNull(0) as? Number)?.toInt() ?: continue
            val y = (pos.getOrNull(1) as? Number)?.toInt() ?: continue
            val z = (pos.getOrNull(2) as? Number)?.toInt() ?: continue
            if (x < 0 || x >= size[0] || y < 0 || y >= size[1] || z < 0 || z >= size[2]) continue
            // For example, with no air in the source palette, state 0 becomes index 1 because the
            // prepended air occupies index 0.
            val shifted = state + (if (hasAir) 0 else 1)
            if (shifted < 0 || shifted >= structure.blockPalette.size) continue
            structure.setBlock(x, y, z, shifted)
            // wFlags is indexed by palette position; a nonzero flag records wIdx as the contained
            // block at the same coordinates.
            if (shifted < wFlags.size && wFlags[shifted] != 0) structure.setContainBlock(x, y, z, wIdx)
        }
        return structure
    }
}
