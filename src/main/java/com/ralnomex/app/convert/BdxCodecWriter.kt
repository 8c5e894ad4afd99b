/*
 * Serializes a CommonStructure into BDX bytes by visiting every cell in y, then z, then x order.
 * For each written block it emits relative cursor moves to the block's world position, followed by
 * a placement operation. Block names go into the file's constant string table once and are
 * referenced by index. The operation list ends with TERMINATE before BdxWriter.save turns it into
 * bytes.
 */
package com.ralnomex.app.convert

/** CommonStructure → BDX 二进制 */
object BdxCodecWriter {

    /**
     * Mode number for each command block name. Only blocks listed here that also carry NBT get a
     * command-block placement; all others are placed plainly.
     */
    private val commandBlockModes = mapOf(
        "minecraft:command_block" to 0,
        "minecraft:repeating_command_block" to 1,
        "minecraft:chain_command_block" to 2
    )

    fun write(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        val file = BdxFile()
        val constIndices = mutableMapOf<String, Int>()
        // The cursor starts at 0,0,0, so the first moves encode the absolute position: origin
        // (10,64,-5) with cell (0,0,0) emits 8-bit adds of 10, 64 and -5.
        var cx = 0; var cy = 0; var cz = 0

        for (y in 0 until cs.size[1]) {
          for (z in 0 until cs.size[2]) {
            for (x in 0 until cs.size[0]) {
                val idx = cs.indexOf(x, y, z)
                val bi = cs.blockIndex[idx]
                // Out-of-range palette indices and skipped air leave the cursor unmoved.
                if (bi < 0 || bi >= cs.blockPalette.size) continue
                val block = cs.blockPalette[bi]
                if (block.name == "minecraft:air" && ignoreAir) continue

                val worldX = cs.origin[0] + x; val worldY = cs.origin[1] + y; val worldZ = cs.origin[2] + z
                addMove(file.operations, cx, cy, cz, worldX, worldY, worldZ)
                cx = worldX; cy = worldY; cz = worldZ

                val be = cs.blockNbt[idx]
                if (commandBlockModes.containsKey(block.name) && be != null) {
                    val mode = commandBlockModes[block.name] ?: 0
                    file.operations.add(BdxOperation(BdxOps.PLACE_BLOCK_WITH_COMMAND_BLOCK_DATA).apply {
                        blockConstantStringID = getConstIndex(constIndices, file, block.name)
                        blockData = block.dataValue.second
                        this.mode = mode
                        command = be["Command"]?.second?.toString() ?: ""
                        customName = be["CustomName"]?.second?.toString() ?: ""
                        tickdelay = be["TickDelay"]?.second?.toString()?.toIntOrNull() ?: 0
                        // Missing or non-numeric fields default to auto 1 and conditionalMode 0,
                        // while trackOutput and needsRedstone are fixed at 1 and 0.
                        executeOnFirstTick = be["auto"]?.second?.toString()?.toIntOrNull() ?: 1
                        trackOutput = 1
                        conditional = be["conditionalMode"]?.second?.toString()?.toIntOrNull() ?: 0
                        needsRedstone = 0
                    })
                } else {
                    file.operations.add(BdxOperation(BdxOps.PLACE_BLOCK).apply {
                        blockConstantStringID = getConstIndex(constIndices, file, block.name)
                        blockData = block.dataValue.second
                    })
                }
            }
          }
        }
        file.operations.add(BdxOperation(BdxOps.TERMINATE))
        return BdxWriter.save(file)
    }

    /**
     * getOrPut appends a name to constStr only on first use and returns its index, so duplicate
     * names share one entry.
     */
    private fun getConstIndex(map: MutableMap<String, Int>, file: BdxFile, name: String): Int =
        map.getOrPut(name) { file.constStr.add(name); file.constStr.size - 1 }

    private fun addMove(ops: MutableList<BdxOperation>, x1: Int, y1: Int, z1: Int, x2: Int, y2: Int, z2: Int) {
        val dx = x2 - x1; val dy = y2 - y1; val dz = z2 - z1
        addAxisMove(ops, dx, 'x'); addAxisMove(ops, dy, 'y'); addAxisMove(ops, dz, 'z')
    }

    /**
     * Picks the smallest encoding. A change of 1 or -1 uses the dedicated add or subtract op with
     * no value; anything else uses an 8-, 16- or 32-bit signed add chosen by range. For example,
     * d=200 falls outside -128..127 and becomes ADD_INT16.
     */
    private fun addAxisMove(ops: MutableList<BdxOperation>, d: Int, axis: Char) {
        if (d == 0) return
        when {
            d == 1  -> ops.add(BdxOperation(when (axis) { 'x' -> BdxOps.ADD_X; 'y' -> BdxOps.ADD_Y; else -> BdxOps.ADD_Z }))
            d == -1 -> ops.add(BdxOperation(when (axis) { 'x' -> BdxOps.SUBTRACT_X; 'y' -> BdxOps.SUBTRACT_Y; else -> BdxOps.SUBTRACT_Z }))
            d in -128..127     -> ops.add(BdxOperation(when (axis) { 'x' -> BdxOps.ADD_INT8_X; 'y' -> BdxOps.ADD_INT8_Y; else -> BdxOps.ADD_INT8_Z }).apply { value = d })
            d in -32768..32767 -> ops.add(BdxOperation(when (axis) { 'x' -> BdxOps.ADD_INT16_X; 'y' -> BdxOps.ADD_INT16_Y; else -> BdxOps.ADD_INT16_Z }).apply { value = d })
            else -> ops.add(BdxOperation(when (axis) { 'x' -> BdxOps.ADD_INT32_X; 'y' -> BdxOps.ADD_INT32_Y; else -> BdxOps.ADD_INT32_Z }).apply { value = d })
        }
    }
}
