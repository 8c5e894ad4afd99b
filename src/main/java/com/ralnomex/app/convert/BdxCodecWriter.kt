package com.ralnomex.app.convert

/** CommonStructure → BDX 二进制 */
object BdxCodecWriter {

    private val commandBlockModes = mapOf(
        "minecraft:command_block" to 0,
        "minecraft:repeating_command_block" to 1,
        "minecraft:chain_command_block" to 2
    )

    fun write(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        val file = BdxFile()
        val constIndices = mutableMapOf<String, Int>()
        var cx = 0; var cy = 0; var cz = 0

        for (y in 0 until cs.size[1]) {
          for (z in 0 until cs.size[2]) {
            for (x in 0 until cs.size[0]) {
                val idx = cs.indexOf(x, y, z)
                val bi = cs.blockIndex[idx]
                if (bi < 0 || bi >= cs.blockPalette.size) continue
                val block = cs.blockPalette[bi]
                if (block.name == "minecraft:air" && ignoreAir) continue

                val worldX = cs.origin[0] + x; val worldY = cs.origin[1] + y; val worldZ = cs.origin[2] + z
                addMove(file.operations, cx, cy, cz, worldX, worldY, worldZ)
                cx = worldX; cy = worldY; cz = worldZ

                val be = cs.blockNbt[idx]
                if (commandBlockModes.containsKey(block.name) && be != null) {
                    val mode = commandBlockModes[block.name] ?: 0
                    file.operations.add(BdxOperation(27).apply {
                        blockConstantStringID = getConstIndex(constIndices, file, block.name)
                        blockData = (block.dataValue.second as Number).toInt()
                        this.mode = mode
                        command = be["Command"]?.second?.toString() ?: ""
                        customName = be["CustomName"]?.second?.toString() ?: ""
                        tickdelay = be["TickDelay"]?.second?.toString()?.toIntOrNull() ?: 0
                        executeOnFirstTick = be["auto"]?.second?.toString()?.toIntOrNull() ?: 1
                        trackOutput = 1
                        conditional = be["conditionalMode"]?.second?.toString()?.toIntOrNull() ?: 0
                        needsRedstone = 0
                    })
                } else {
                    file.operations.add(BdxOperation(7).apply {
                        blockConstantStringID = getConstIndex(constIndices, file, block.name)
                        blockData = (block.dataValue.second as Number).toInt()
                    })
                }
            }
          }
        }
        file.operations.add(BdxOperation(88))
        return BdxWriter.save(file)
    }

    private fun getConstIndex(map: MutableMap<String, Int>, file: BdxFile, name: String): Int =
        map.getOrPut(name) { file.constStr.add(name); file.constStr.size - 1 }

    private fun addMove(ops: MutableList<BdxOperation>, x1: Int, y1: Int, z1: Int, x2: Int, y2: Int, z2: Int) {
        val dx = x2 - x1; val dy = y2 - y1; val dz = z2 - z1
        addAxisMove(ops, dx, 'x'); addAxisMove(ops, dy, 'y'); addAxisMove(ops, dz, 'z')
    }

    private fun addAxisMove(ops: MutableList<BdxOperation>, d: Int, axis: Char) {
        if (d == 0) return
        when {
            d == 1  -> ops.add(BdxOperation(when (axis) { 'x' -> 14; 'y' -> 16; else -> 18 }))
            d == -1 -> ops.add(BdxOperation(when (axis) { 'x' -> 15; 'y' -> 17; else -> 19 }))
            d in -128..127     -> ops.add(BdxOperation(when (axis) { 'x' -> 28; 'y' -> 29; else -> 30 }).apply { value = d })
            d in -32768..32767 -> ops.add(BdxOperation(when (axis) { 'x' -> 20; 'y' -> 22; else -> 24 }).apply { value = d })
            else -> ops.add(BdxOperation(when (axis) { 'x' -> 21; 'y' -> 23; else -> 25 }).apply { value = d })
        }
    }
}
