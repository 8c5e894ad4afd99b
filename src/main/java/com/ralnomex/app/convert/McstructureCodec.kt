/*
 * Converts between a parsed NBT tree, where each name maps to a tag id and value pair, and
 * McstructureData, and between that data and CommonStructure. Reading goes fromNbt then
 * toCommonStructure, and writing goes fromCommonStructure then toNbt. fromNbt flattens the nested
 * structure, palette and default compounds, and toNbt rebuilds the same nesting. fromNbt also
 * rewrites the block index array in place, turning every -1 into the index of an air palette entry
 * and appending air when the palette has none.
 */
package com.ralnomex.app.convert

object McstructureCodec {
    /**
     * blockIndex and containIndex hold one palette index per cell for two layers, and blockNbt is
     * keyed by that same cell index.
     */
    data class McstructureData(
        val size: IntArray,
        val origin: IntArray,
        val blockIndex: IntArray,
        val containIndex: IntArray,
        val blockPalette: List<Block>,
        val entityNbt: List<MutableMap<String, Pair<Int, Any?>>>,
        val blockNbt: MutableMap<Int, MutableMap<String, Pair<Int, Any?>>>
    )

    fun fromNbt(root: Map<String, Pair<Int, Any?>>): McstructureData {
        /**
         * A missing or non-numeric size falls back to zeros, and non-number elements are dropped,
         * so the array can come out shorter than three.
         */
        val size = asIntArray(NbtParser.get(root, "size")) ?: intArrayOf(0,0,0)
        val origin = asIntArray(NbtParser.get(root, "structure_world_origin")) ?: intArrayOf(0,0,0)
        val structure = NbtParser.child(root, "structure") ?: emptyMap()
        /**
         * block_indices is read as a list whose element 0 is the first layer and element 1 the
         * second, and a missing layer becomes an empty array.
         */
        val blockIndices = NbtParser.get(structure, "block_indices") as? List<*>
        val blockIndex = asIntArray(blockIndices?.getOrNull(0)) ?: IntArray(0)
        val containIndex = asIntArray(blockIndices?.getOrNull(1)) ?: IntArray(0)
        val palette = NbtParser.child(structure, "palette") ?: emptyMap()
        val defaultPalette = NbtParser.child(palette, "default") ?: emptyMap()
        val blockPaletteRaw = NbtParser.get(defaultPalette, "block_palette") as? List<*> ?: emptyList<Any>()
        val blockPalette = blockPaletteRaw.map { raw ->
            @Suppress("UNCHECKED_CAST")
            val m = raw as Map<String, Pair<Int, Any?>>
            val name = NbtParser.get(m, "name")?.toString() ?: "minecraft:air"
            val states = NbtParser.child(m, "states") ?: emptyMap()
            val stMap = LinkedHashMap<String, Any?>()
            for ((k, v) in states) {
                // A byte state becomes a boolean, so 1 gives true and 0 gives false, an int stays
                // an Int, and any other tag is kept as its string form.
                stMap[k] = when(v.first) {
                    NbtTags.BYTE -> (v.second as Number).toInt() != 0 // byte -> boolean
                    NbtTags.INT -> (v.second as Number).toInt()      // int
                    else -> v.second.toString()            // string or other
                }
            }
            Block(name, stMap)
        }.toMutableList()
        val entityNbt = (NbtParser.get(structure, "entities") as? List<*>)?.map {
            @Suppress("UNCHECKED_CAST")
            (it as MutableMap<String, Pair<Int, Any?>>)
        }?.toMutableList() ?: mutableListOf()
        val blockPositionData = NbtParser.child(defaultPalette, "block_position_data") ?: emptyMap()
        val blockNbt = HashMap<Int, MutableMap<String, Pair<Int, Any?>>>()
        for ((k, v) in blockPositionData) {
            // Keys are cell indices written as decimal strings, and any key that does not parse is
            // skipped.
            val idx = k.toIntOrNull() ?: continue
            @Suppress("UNCHECKED_CAST")
            blockNbt[idx] = v.second as MutableMap<String, Pair<Int, Any?>>
        }
        /**
         * Each entry that holds a block_entity_data compound is replaced by that inner compound,
         * and toNbt wraps it again on write. Entries without it keep their whole map. Only
         * existing keys are reassigned, so iterating while writing does not change the map's
         * structure.
         */
        for ((idx, nbt) in blockNbt) {
            if (nbt.containsKey("block_entity_data")) {
                val be = nbt["block_entity_data"]?.second
                if (be is MutableMap<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    blockNbt[idx] = be as MutableMap<String, Pair<Int, Any?>>
                }
            }
        }
        // unify air index & replace -1
        var airIndex = blockPalette.size
        /**
         * airIndex starts at the palette size because that is where an appended air entry lands,
         * so a three-entry palette with no air gets air at index 3.
         */
        run {
            val idx = blockPalette.indexOfFirst { it.name == "minecraft:air" }
            if (idx >= 0) airIndex = idx else blockPalette.add(Block("minecraft:air", emptyMap()))
        }
        /**
         * When asIntArray returned the IntArray from the tree itself, this edit also changes the
         * tree.
         */
        for (i in blockIndex.indices) if (blockIndex[i] == -1) blockIndex[i] = airIndex
        return McstructureData(size, origin, blockIndex, containIndex, blockPalette, entityNbt, blockNbt)
    }

    /**
     * An IntArray is returned as is and not copied, while a list is converted element by element.
     */
    private fun asIntArray(v: Any?): IntArray? = when (v) {
        is IntArray -> v
        is List<*> -> v.mapNotNull { (it as? Number)?.toInt() }.toIntArray()
        else -> null
    }

    /**
     * origin and blockIndex are shared with data, but the palette, entity list and blockNbt map
     * are shallow-copied.
     */
    fun toCommonStructure(data: McstructureData): CommonStructure {
        val structure = CommonStructure(data.size)
        structure.origin = data.origin
        structure.blockIndex = data.blockIndex
        structure.blockPalette = data.blockPalette.toMutableList()
        structure.entityNbt = data.entityNbt.toMutableList()
        structure.blockNbt = data.blockNbt.toMutableMap()
        // from containIndex
        for (i in data.containIndex.indices) {
            val id = data.containIndex[i]
            // Only non-negative ids are stored, so -1 entries leave the sparse second layer empty
            // at that cell.
            if (id >= 0) structure.containIndex[i] = id
        }
        return structure
    }

    fun fromCommonStructure(cs: CommonStructure, ignoreAir: Boolean): McstructureData {
        // The sparse layer is expanded into a dense array filled with -1, and entries at or past
        // the blockIndex length are dropped.
        val containIndex = IntArray(cs.blockIndex.size) { -1 }
        for ((i, id) in cs.containIndex) {
            if (i < containIndex.size) containIndex[i] = id
        }
        // Arrays, collections and the top level of each NBT map are copied, so resizing them leaves
        // cs alone, but nested values are still shared.
        return McstructureData(
            size = cs.size.copyOf(),
            origin = cs.origin.copyOf(),
            blockIndex = cs.blockIndex.copyOf(),
            containIndex = containIndex,
            blockPalette = ArrayList(cs.blockPalette),
            entityNbt = cs.entityNbt.map { it.toMutableMap() },
            blockNbt = cs.blockNbt.mapValuesTo(HashMap()) { it.value.toMutableMap() }
        )
    }

    /**
     * The root carries a fixed format_version of 1, and the int arrays are written as Kotlin lists
     * tagged LIST.
     */
    fun toNbt(data: McstructureData): Map<String, Pair<Int, Any?>> {
        val root = linkedMapOf<String, Pair<Int, Any?>>()
        root["format_version"] = NbtTags.INT to 1
        root["size"] = NbtTags.LIST to data.size.toList()
        root["structure_world_origin"] = NbtTags.LIST to data.origin.toList()

        val structure = linkedMapOf<String, Pair<Int, Any?>>()
        // block_indices: list of 2 lists
        structure["block_indices"] = NbtTags.LIST to listOf(data.blockIndex.toList(), data.containIndex.toList())
        structure["entities"] = NbtTags.LIST to data.entityNbt

        val defaultPalette = linkedMapOf<String, Pair<Int, Any?>>()
        defaultPalette["block_palette"] = NbtTags.LIST to data.blockPalette.map { it.toNbt() }

        val posData = LinkedHashMap<String, Pair<Int, Any?>>()
        for ((k, tag) in data.blockNbt) {
            // write wrapped block_entity_data
            val wrapped = linkedMapOf<String, Pair<Int, Any?>>()
            // Each stored compound goes back under block_entity_data, the reverse of the
            // unwrapping step in fromNbt.
            wrapped["block_entity_data"] = NbtTags.COMPOUND to tag
            posData[k.toString()] = NbtTags.COMPOUND to wrapped
        }
        defaultPalette["block_position_data"] = NbtTags.COMPOUND to posData

        val palette = LinkedHashMap<String, Pair<Int, Any?>>()
        palette["default"] = NbtTags.COMPOUND to defaultPalette

        structure["palette"] = NbtTags.COMPOUND to palette

        root["structure"] = NbtTags.COMPOUND to structure
        return root
    }

}
