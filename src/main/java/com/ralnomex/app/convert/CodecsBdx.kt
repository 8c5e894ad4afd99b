package com.ralnomex.app.convert

/**
 * BdxFile -> CommonStructure.
 *
 * Runtime IDs from opcodes 32-35 are remapped through RuntimeId117 when
 * opcode 31 has set a non-zero value.
 */
fun BdxFile.toCommonStructure(): CommonStructure {
    // An empty structure with size 0,0,0 is returned unchanged when no block is ever placed.
    val cs = CommonStructure(intArrayOf(0, 0, 0))
    // Palette index 0 is air, so every cell of the zero-filled blockIndex starts as air.
    cs.blockPalette.add(Block("minecraft:air", emptyMap()))

    // Bounds pre-pass.
    val placements = ArrayList<Triple<Int, Int, Int>>()
    var bx = 0; var by = 0; var bz = 0
    // This pass must apply the same cursor moves as the interpretation pass. A mismatch shifts
    // positions outside the box, and setBdxBlock then drops them silently.
    for (bop in operations) {
        val c = bop.code
        // The position is recorded before this op's own move, matching the second pass, which
        // places first and advances afterwards.
        if (c in BdxOps.placeBlockCodes) placements.add(Triple(bx, by, bz))
        // Cursor moves; the value carries its own sign.
        when (c) {
            6 -> bz += bop.value
            8 -> bz++
            12 -> bz += bop.value
            14 -> bx += bop.value
            15 -> bx += bop.value
            16 -> by += bop.value
            17 -> by += bop.value
            18 -> bz += bop.value
            19 -> bz += bop.value
            20 -> bx += bop.value
            21 -> bx += bop.value
            22 -> by += bop.value
            23 -> by += bop.value
            24 -> bz += bop.value
            25 -> bz += bop.value
            28 -> bx += bop.value
            29 -> by += bop.value
            30 -> bz += bop.value
        }
    }
    if (placements.isEmpty()) return cs

    val minX = placements.minOf { it.first }
    val minY = placements.minOf { it.second }
    val minZ = placements.minOf { it.third }
    val maxX = placements.maxOf { it.first }
    val maxY = placements.maxOf { it.second }
    val maxZ = placements.maxOf { it.third }

    // Long arithmetic keeps the span from overflowing. For example, minX = Int.MIN_VALUE and maxX
    // = Int.MAX_VALUE give 2^32.
    val sizeX = maxX.toLong() - minX + 1
    val sizeY = maxY.toLong() - minY + 1
    val sizeZ = maxZ.toLong() - minZ + 1
    require(sizeX <= Int.MAX_VALUE && sizeY <= Int.MAX_VALUE && sizeZ <= Int.MAX_VALUE) { "BDX structure dimensions too large" }
    // Checking the area first keeps area * sizeZ below 2^62, which fits in a Long. For example, 2
    // x 3 x 4 = 24 cells.
    val area = sizeX * sizeY
    require(area <= Int.MAX_VALUE) { "BDX structure volume too large" }
    val volume = area * sizeZ
    require(volume <= Int.MAX_VALUE) { "BDX structure volume too large" }

    cs.size = intArrayOf(sizeX.toInt(), sizeY.toInt(), sizeZ.toInt())
    cs.blockIndex = IntArray(volume.toInt())
    cs.origin = intArrayOf(minX, minY, minZ)

    // Interpretation pass.
    val constStr = this.constStr
    var cx = 0; var cy = 0; var cz = 0
    var runtimeIdMode = 0
    for (bop in operations) {
        val c = bop.code
        val blkID = bop.blockConstantStringID
        // The lookup runs before this op's effect, so a string added by op 1 serves only later
        // ops. An out-of-range ID gives air.
        val curBlk = if (blkID < constStr.size) constStr[blkID] else "minecraft:air"
        when (c) {
            1 -> {
                // Appends to the running constant string table.
                constStr.add(bop.blockStatesString)
            }
            5, 7 -> setBdxBlock(cs, cx, cy, cz, curBlk, bop.blockData)
            13 -> setBdxBlock(cs, cx, cy, cz, curBlk, 0)
            // This writes NBT only; whatever block is already at the cell is kept.
            26 -> cs.setBlockNBT(
                cx - minX, cy - minY, cz - minZ,
                commandBlockDataToNbt(bop.mode, bop.command, bop.customName, bop.tickdelay, bop.executeOnFirstTick, bop.conditional)
            )
            27, 36 -> {
                setBdxBlock(cs, cx, cy, cz, curBlk, bop.blockData)
                cs.setBlockNBT(
                    cx - minX, cy - minY, cz - minZ,
                    commandBlockDataToNbt(bop.mode, bop.command, bop.customName, bop.tickdelay, bop.executeOnFirstTick, bop.conditional)
                )
            }
            37, 38, 40 -> setBdxBlock(cs, cx, cy, cz, curBlk, bop.blockData)
            41 -> {
                setBdxBlock(cs, cx, cy, cz, curBlk, bop.blockData)
                if (bop.nbt.isNotEmpty()) cs.setBlockNBT(cx - minX, cy - minY, cz - minZ, bop.nbt)
            }
            // The mode stays in force for every following op until another op 31 changes it.
            31 -> runtimeIdMode = bop.runtimeId
            32, 33, 34, 35 -> {
                if (runtimeIdMode != 0) {
                    val r117 = RuntimeId117.get(bop.runtimeId)
                    if (r117 != null) {
                        // The block ID goes in the high bits and the data in the low 8. For
                        // example, ID 5 with data 3 gives 1283. An unknown name maps to ID 0.
                        val bid = BlockData.schematicBlockToRuntimeId[r117.first] ?: 0
                        setBdxRuntimeBlock(cs, cx, cy, cz, (bid shl 8) or (r117.second and 0xFF))
                    } else {
                        // An ID missing from RuntimeId117 passes through unchanged.
                        setBdxRuntimeBlock(cs, cx, cy, cz, bop.runtimeId)
                    }
                } else setBdxRuntimeBlock(cs, cx, cy, cz, bop.runtimeId)
            }
        }
        // Advance cursor after op.
        when (c) {
            // This must stay identical to the pre-pass table.
            6 -> cz += bop.value
            8 -> cz++
            12 -> cz += bop.value
            14 -> cx += bop.value
            15 -> cx += bop.value
            16 -> cy += bop.value
            17 -> cy += bop.value
            18 -> cz += bop.value
            19 -> cz += bop.value
            20 -> cx += bop.value
            21 -> cx += bop.value
            22 -> cy += bop.value
            23 -> cy += bop.value
            24 -> cz += bop.value
            25 -> cz += bop.value
            28 -> cx += bop.value
            29 -> cy += bop.value
            30 -> cz += bop.value
        }
    }
    return cs
}

private fun setBdxBlock(cs: CommonStructure, x: Int, y: Int, z: Int, name: String, dataValue: Int) {
    val gx = x - cs.origin[0]; val gy = y - cs.origin[1]; val gz = z - cs.origin[2]
    if (gx < 0 || gy < 0 || gz < 0 || gx >= cs.size[0] || gy >= cs.size[1] || gz >= cs.size[2]) return
    val (rn, st) = BlockMapper.runawayDataValueTransforBlock(name, dataValue)
    cs.setBlock(gx, gy, gz, Block(rn, st))
}

private fun setBdxRuntimeBlock(cs: CommonStructure, x: Int, y: Int, z: Int, runtimeId: Int) {
    val gx = x - cs.origin[0]; val gy = y - cs.origin[1]; val gz = z - cs.origin[2]
    if (gx < 0 || gy < 0 || gz < 0 || gx >= cs.size[0] || gy >= cs.size[1] || gz >= cs.size[2]) return
    // This unpacks the same layout, so 1283 gives block 5 and metadata 3.
    val blockID = runtimeId shr 8
    val metadata = runtimeId and 255
    val blockName = if (blockID < BlockData.runtimeIdToBlock.size) BlockData.runtimeIdToBlock[blockID] else "minecraft:air"
    val (rn, st) = BlockMapper.runawayDataValueTransforBlock(blockName, metadata)
    cs.setBlock(gx, gy, gz, Block(rn, st))
}

private fun commandBlockDataToNbt(
    mode: Int, command: String, customName: String, tickDelay: Int,
    executeOnFirstTick: Int, conditional: Int,
): Map<String, Pair<Int, Any>> {
    // The regex is unanchored, so an execute subcommand anywhere in the text matches. Only the
    // text picks the tag; mode does not.
    val isRepeating = ExecuteTest.containsMatchIn(command)
    val tag = if (isRepeating) 38 else 19
    return BlockEntity.generateCommandBlockNBT(
        command,
        customName,
        tickDelay,
        executeOnFirstTick != 0,
        conditional != 0,
        tag,
    )
}
