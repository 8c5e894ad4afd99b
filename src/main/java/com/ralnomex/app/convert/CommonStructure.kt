package com.ralnomex.app.convert

/**
 * Represents structure data in a normalized format for conversion
 */
class CommonStructure(size: IntArray = intArrayOf(0, 0, 0)) {
    /** Size of the structure [x, y, z]; assigning it resets the block and container indices */
    var size: IntArray = intArrayOf(size[0], size[1], size[2])
        set(value) {
            // Assigning a new size replaces both index stores with empty ones. The palette,
            // blockNbt and entityNbt are kept, so blockNbt keys made under the old size may now
            // point at other cells.
            field = value
            val newLength = value[0] * value[1] * value[2]
            blockIndex = IntArray(newLength)
            containIndex = HashMap()
        }

    /** Origin offset [x, y, z] */
    var origin: IntArray = intArrayOf(0, 0, 0)

    /** Block index array (flat, using palette indices) */
    var blockIndex: IntArray = IntArray(size[0] * size[1] * size[2])

    /** Container block index (flat, using palette indices) */
    var containIndex: HashMap<Int, Int> = HashMap()

    /** Block palette (list of blocks) */
    var blockPalette: MutableList<Block> = mutableListOf()

    /** Internal palette index cache: Block -> index (O(1) lookups) */
    private val _indexHash = HashMap<Block, Int>()

    /** Entity NBT data */
    var entityNbt: MutableList<Map<String, Pair<Int, Any?>>> = mutableListOf()

    /** Block entity NBT data (sparse, keyed by flat index) */
    var blockNbt: MutableMap<Int, Map<String, Pair<Int, Any?>>> = mutableMapOf()

    /** Calculate flat index in the blockIndex array */
    fun indexOf(posX: Int, posY: Int, posZ: Int): Int {
        // Flat layout with z varying fastest, then y, then x. With size [4,3,5], (1,2,3) maps to
        // (1*3+2)*5+3 = 28. No bounds check is done here.
        return (posX * size[1] + posY) * size[2] + posZ
    }

    /** Get block at position, returns null if out of bounds */
    fun getBlock(posX: Int, posY: Int, posZ: Int): Block? {
        if (posX < 0 || posX >= size[0]) return null
        if (posY < 0 || posY >= size[1]) return null
        if (posZ < 0 || posZ >= size[2]) return null

        val index = indexOf(posX, posY, posZ)
        val ii = blockIndex[index]
        // A stored index with no palette entry reads as null rather than throwing.
        return if (ii in blockPalette.indices) blockPalette[ii] else null
    }

    /** Set block at position (accepts block index or Block object) */
    fun setBlock(posX: Int, posY: Int, posZ: Int, block: Any) {
        // Unlike getBlock, there is no bounds check, so an out-of-range position throws from the
        // array write.
        val index = indexOf(posX, posY, posZ)
        val blkName: String

        when (block) {
            is Int -> {
                blockIndex[index] = block
                // The Int path requires the palette index to exist already. It does not go through
                // the palette cache.
                blkName = blockPalette[block].name
            }
            else -> {
                // Anything that is neither Int nor Block throws ClassCastException.
                val blk = block as Block
                val palIdx = getOrAddPaletteIndex(blk)
                blockIndex[index] = palIdx
                blkName = blk.name
            }
        }

        // Generate block entity NBT if needed
        val beNbt = BlockEntity.generateBlockEntityNBT(blkName)
        // When no block entity is generated, any NBT already stored at this index is left in
        // place.
        if (beNbt != null) {
            blockNbt[index] = beNbt
        }
    }

    /** Get container block at position */
    fun getContainBlock(posX: Int, posY: Int, posZ: Int): Block? {
        if (posX < 0 || posX >= size[0]) return null
        if (posY < 0 || posY >= size[1]) return null
        if (posZ < 0 || posZ >= size[2]) return null

        val index = indexOf(posX, posY, posZ)
        // A cell with no container entry returns null.
        val ii = containIndex[index] ?: return null
        return if (ii in blockPalette.indices) blockPalette[ii] else null
    }

    /** Set container block at position */
    fun setContainBlock(posX: Int, posY: Int, posZ: Int, block: Any) {
        val index = indexOf(posX, posY, posZ)
        when (block) {
            is Int -> containIndex[index] = block
            else -> {
                val palIdx = getOrAddPaletteIndex(block as Block)
                containIndex[index] = palIdx
            }
        }
    }

    /** Get block entity NBT at position */
    fun getBlockNBT(posX: Int, posY: Int, posZ: Int): Map<String, Pair<Int, Any?>>? {
        return blockNbt[indexOf(posX, posY, posZ)]
    }

    /** Set block entity NBT at position */
    fun setBlockNBT(posX: Int, posY: Int, posZ: Int, nbt: Map<String, Pair<Int, Any?>>?) {
        val index = indexOf(posX, posY, posZ)
        if (nbt != null) {
            blockNbt[index] = nbt
        } else {
            blockNbt.remove(index)
        }
    }

    /** Count occurrences of a specific block */
    fun count(block: Block): Int {
        // This relies on the cache, so a block present in blockPalette but not in _indexHash
        // counts as 0.
        val idx = _indexHash[block] ?: return 0
        return blockIndex.count { it == idx }
    }

    /**
     * Split structure into a sub-region defined by start and end coordinates
     * @param startPos [x, y, z] start position (inclusive)
     * @param endPos [x, y, z] end position (inclusive)
     * @return new CommonStructure with only the sub-region
     * @throws ConversionException if coordinates are invalid
     */
    @Throws(ConversionException::class)
    fun split(startPos: IntArray, endPos: IntArray): CommonStructure {
        // Validate coordinates
        for (i in startPos.indices) {
            // Only ordering is checked. Equal start and end give a slab one cell thick.
            if (endPos[i] < startPos[i]) {
                throw ConversionException("结束坐标不能小于起始坐标")
            }
        }

        // Bounds are inclusive, so start [2,0,1] and end [4,3,1] give size [3,4,1].
        val newSize = intArrayOf(
            endPos[0] - startPos[0] + 1,
            endPos[1] - startPos[1] + 1,
            endPos[2] - startPos[2] + 1
        )
        // Palette indices are copied unchanged, which is why the whole palette is copied below
        // rather than only the blocks used.
        val splitStructure = CommonStructure(newSize)

        // Copy blocks within region
        for (x in startPos[0]..endPos[0]) {
            for (y in startPos[1]..endPos[1]) {
                for (z in startPos[2]..endPos[2]) {
                    val oldIdx = indexOf(x, y, z)
                    val newIdx = splitStructure.indexOf(x - startPos[0], y - startPos[1], z - startPos[2])
                    splitStructure.blockIndex[newIdx] = blockIndex[oldIdx]
                }
            }
        }

        // Copy the full palette so palette indices stay valid
        splitStructure.blockPalette.addAll(blockPalette)

        // Rebuild index map for the copied palette
        splitStructure.updateIndexMap()

        // Copy entity NBT within region
        for (entity in entityNbt) {
            val pos = entity["Pos"]
            // Entities without a Pos list of three numbers are dropped from the split.
            val posVal = pos?.second as? List<*> ?: continue
            val px = (posVal[0] as? Number)?.toFloat() ?: continue
            val py = (posVal[1] as? Number)?.toFloat() ?: continue
            val pz = (posVal[2] as? Number)?.toFloat() ?: continue

            // A cell spans one block, so with endPos x = 4 an entity at x 4.5 is kept and one at
            // x 5 is excluded.
            if (px < startPos[0] || px >= endPos[0] + 1) continue
            if (py < startPos[1] || py >= endPos[1] + 1) continue
            if (pz < startPos[2] || pz >= endPos[2] + 1) continue

            val newEntity = deepCopyNbt(entity)
            val newPos = mutableListOf<Float>()
            newPos.add(px - startPos[0])
            newPos.add(py - startPos[1])
            newPos.add(pz - startPos[2])
            // Pos is rewritten as a list of floats, tagged as an NBT LIST, whatever its
            // original element type.
            newEntity["Pos"] = NbtTags.LIST to newPos
            splitStructure.entityNbt.add(newEntity)
        }

        // Copy block entity NBT within region
        val yz = size[1] * size[2]
        for ((flatIdx, nbtData) in blockNbt) {
            // This inverts indexOf using this structure's size. With size [4,3,5], 28 gives yz 15,
            // cx 1, rem 13, cy 2, cz 3.
            val cx = flatIdx / yz
            val rem = flatIdx % yz
            val cy = rem / size[2]
            val cz = rem % size[2]

            if (cx < startPos[0] || cx > endPos[0]) continue
            if (cy < startPos[1] || cy > endPos[1]) continue
            if (cz < startPos[2] || cz > endPos[2]) continue

            // The deep copy keeps the two structures from sharing nested NBT maps.
            splitStructure.setBlockNBT(cx - startPos[0], cy - startPos[1], cz - startPos[2], deepCopyNbt(nbtData))
        }

        // Copy container block index within region
        for ((oldFlatIdx, palIdx) in containIndex) {
            val cx = oldFlatIdx / yz
            val rem = oldFlatIdx % yz
            val cy = rem / size[2]
            val cz = rem % size[2]

            if (cx < startPos[0] || cx > endPos[0]) continue
            if (cy < startPos[1] || cy > endPos[1]) continue
            if (cz < startPos[2] || cz > endPos[2]) continue

            val newFlatIdx = splitStructure.indexOf(cx - startPos[0], cy - startPos[1], cz - startPos[2])
            // Palette indices stay valid because the split holds the full palette in the same
            // order.
            splitStructure.containIndex[newFlatIdx] = palIdx
        }

        return splitStructure
    }

    /**
     * Rebuild the internal palette index cache from the current blockPalette
     */
    private fun updateIndexMap() {
        // If the palette holds duplicates, the last index wins.
        _indexHash.clear()
        for ((i, block) in blockPalette.withIndex()) {
            _indexHash[block] = i
        }
    }

    /**
     * Get or add a block to the palette, returning its index.
     * Uses O(1) cache lookup instead of O(n) list search.
     */
    private fun getOrAddPaletteIndex(block: Block): Int {
        val cached = _indexHash[block]
        if (cached != null) return cached

        // The new index equals the size before the append, i.e. the position it is added at.
        val idx = blockPalette.size
        blockPalette.add(block)
        _indexHash[block] = idx
        return idx
    }
}
