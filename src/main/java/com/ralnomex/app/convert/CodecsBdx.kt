/*
 * Converts a parsed BDX operation list into a CommonStructure by walking the same operations
 * twice. The first pass only moves a cursor and records where each placement op would land, and
 * that bounding box sets the size, the origin and the length of the block index. The second pass
 * replays the ops with a fresh cursor, resolves block names from the constant-string table or from
 * runtime IDs, and writes blocks and command-block NBT relative to that origin. Both cursor
 * switches must stay identical, since a placement reached differently in the second pass falls
 * outside the box and is dropped by the setters' bounds checks.
 */
package com.ralnomex.app.convert

/**
 * BdxFile -> CommonStructure.
 *
 * Runtime IDs from the PLACE_RUNTIME_BLOCK and PLACE_BLOCK_WITH_RUNTIME_ID families are remapped
 * through RuntimeId117 when USE_RUNTIME_ID_POOL has set a non-zero value.
 */
fun BdxFile.toCommonStructure(): CommonStructure {
    // Size starts at zero and is returned unchanged when nothing is placed; palette entry 0 is
    // air, matching the zeros a fresh IntArray starts with.
    val cs = CommonStructure(intArrayOf(0, 0, 0))
    cs.blockPalette.add(Block("minecraft:air", emptyMap()))

    // Bounds pre-pass.
    val placements = ArrayList<Triple<Int, Int, Int>>()
    var bx = 0; var by = 0; var bz = 0
    for (bop in operations) {
        val c = bop.code
        // The position is recorded before this op's own cursor move, just as the second pass
        // places before it advances.
        if (c in BdxOps.placeBlockCodes) placements.add(Triple(bx, by, bz))
        // Cursor moves; the value carries its own sign.
        when (c) {
            BdxOps.ADD_INT16_Z_0 -> bz += bop.value
            // This opcode ignores value and always steps by exactly one.
            BdxOps.ADD_Z_0 -> bz++
            BdxOps.ADD_INT32_Z_0 -> bz += bop.value
            BdxOps.ADD_X -> bx += bop.value
            BdxOps.SUBTRACT_X -> bx += bop.value
            BdxOps.ADD_Y -> by += bop.value
            BdxOps.SUBTRACT_Y -> by += bop.value
            BdxOps.ADD_Z -> bz += bop.value
            BdxOps.SUBTRACT_Z -> bz += bop.value
            BdxOps.ADD_INT16_X -> bx += bop.value
            BdxOps.ADD_INT32_X -> bx += bop.value
            BdxOps.ADD_INT16_Y -> by += bop.value
            BdxOps.ADD_INT32_Y -> by += bop.value
            BdxOps.ADD_INT16_Z -> bz += bop.value
            BdxOps.ADD_INT32_Z -> bz += bop.value
            BdxOps.ADD_INT8_X -> bx += bop.value
            BdxOps.ADD_INT8_Y -> by += bop.value
            BdxOps.ADD_INT8_Z -> bz += bop.value
        }
    }
    // With no placements, origin and blockIndex are left as the constructor made them.
    if (placements.isEmpty()) return cs

    val minX = placements.minOf { it.first }
    val minY = placements.minOf { it.second }
    val minZ = placements.minOf { it.third }
    val maxX = placements.maxOf { it.first }
    val maxY = placements.maxOf { it.second }
    val maxZ = placements.maxOf { it.third }

    // Long arithmetic keeps wide spans from wrapping: placements at x = -2_000_000_000 and
    // 2_000_000_000 give 4_000_000_001, which the require rejects, while x = 3 and 7 give 5.
    val sizeX = maxX.toLong() - minX + 1
    val sizeY = maxY.toLong() - minY + 1
    val sizeZ = maxZ.toLong() - minZ + 1
    require(sizeX <= Int.MAX_VALUE && sizeY <= Int.MAX_VALUE && sizeZ <= Int.MAX_VALUE) { "BDX structure dimensions too large" }
    // Checking the area before multiplying by sizeZ bounds the product by Int.MAX_VALUE squared,
    // which still fits in a Long.
    val area = sizeX * sizeY
    require(area <= Int.MAX_VALUE) { "BDX structure volume too large" }
    val volume = area * sizeZ
    require(volume <= Int.MAX_VALUE) { "BDX structure volume too large" }

    cs.size = intArrayOf(sizeX.toInt(), sizeY.toInt(), sizeZ.toInt())
    cs.blockIndex = IntArray(volume.toInt())
    // The minimum corner becomes the origin, and both setters subtract it to get grid indices.
    cs.origin = intArrayOf(minX, minY, minZ)

    // Interpretation pass.
    val constStr = this.constStr
    // The cursor restarts at zero so it repeats the first pass's path exactly.
    var cx = 0; var cy = 0; var cz = 0
    var runtimeIdMode = 0
    for (bop in operations) {
        val c = bop.code
        val blkID = bop.blockConstantStringID
        // The lookup runs before this op's effect, so a string added by CREATE_CONSTANT_STRING
        // serves only later ops. An out-of-range ID gives air.
        val curBlk = if (blkID < constStr.size) constStr[blkID] else "minecraft:air"
        when (c) {
            BdxOps.CREATE_CONSTANT_STRING -> {
                // Appends to the running constant string table.
                constStr.add(bop.blockStatesString)
            }
            BdxOps.PLACE_BLOCK_WITH_BLOCK_STATES_1, BdxOps.PLACE_BLOCK -> setBdxBlock(cs, cx, cy, cz, curBlk, bop.blockData)
            // This variant always passes data value 0 instead of the op's blockData.
            BdxOps.PLACE_BLOCK_WITH_BLOCK_STATES_2 -> setBdxBlock(cs, cx, cy, cz, curBlk, 0)
            // Writes NBT only, so the cell keeps whatever block earlier ops placed there.
            BdxOps.SET_COMMAND_BLOCK_DATA -> cs.setBlockNBT(
                cx - minX, cy - minY, cz - minZ,
                commandBlockDataToNbt(bop.mode, bop.command, bop.customName, bop.tickdelay, bop.executeOnFirstTick, bop.conditional)
            )
            BdxOps.PLACE_BLOCK_WITH_COMMAND_BLOCK_DATA, BdxOps.PLACE_COMMAND_BLOCK_WITH_CB_DATA -> {
                setBdxBlock(cs, cx, cy, cz, curBlk, bop.blockData)
                cs.setBlockNBT(
                    cx - minX, cy - minY, cz - minZ,
                    commandBlockDataToNbt(bop.mode, bop.command, bop.customName, bop.tickdelay, bop.executeOnFirstTick, bop.conditional)
                )
            }
            BdxOps.PLACE_RUNTIME_BLOCK_WITH_CHEST_DATA, BdxOps.PLACE_RUNTIME_BLOCK_WITH_CHEST_DATA_UINT32, BdxOps.PLACE_BLOCK_WITH_CHEST_DATA -> setBdxBlock(cs, cx, cy, cz, curBlk, bop.blockData)
            BdxOps.PLACE_BLOCK_WITH_NBT_DATA -> {
                setBdxBlock(cs, cx, cy, cz, curBlk, bop.blockData)
                // An empty NBT map is skipped, so no empty tag is attached.
                if (bop.nbt.isNotEmpty()) cs.setBlockNBT(cx - minX, cy - minY, cz - minZ, bop.nbt)
            }
            // The mode stays in force for every following op until another USE_RUNTIME_ID_POOL changes it.
            BdxOps.USE_RUNTIME_ID_POOL -> runtimeIdMode = bop.runtimeId
            // With the pool mode set, RuntimeId117 yields a name and metadata pair, which is
            // repacked as (ID shl 8) or metadata. For example, if the name maps to 5 and the
            // metadata is 3, the result is 1283. A name missing from schematicBlockToRuntimeId
            // packs ID 0.
            BdxOps.PLACE_RUNTIME_BLOCK, BdxOps.PLACE_BLOCK_WITH_RUNTIME_ID, BdxOps.PLACE_RUNTIME_BLOCK_WITH_COMMAND_BLOCK_DATA, BdxOps.PLACE_RUNTIME_BLOCK_WITH_CB_DATA_UINT32 -> {
                if (runtimeIdMode != 0) {
                    val r117 = RuntimeId117.get(bop.runtimeId)
                    if (r117 != null) {
                        val bid = BlockData.schematicBlockToRuntimeId[r117.first] ?: 0
                        setBdxRuntimeBlock(cs, cx, cy, cz, (bid shl 8) or (r117.second and 0xFF))
                    } else {
                        // IDs unknown to RuntimeId117 pass through unmapped.
                        setBdxRuntimeBlock(cs, cx, cy, cz, bop.runtimeId)
                    }
                } else setBdxRuntimeBlock(cs, cx, cy, cz, bop.runtimeId)
            }
        }
        // Advance cursor after op.
        when (c) {
            BdxOps.ADD_INT16_Z_0 -> cz += bop.value
            BdxOps.ADD_Z_0 -> cz++
            BdxOps.ADD_INT32_Z_0 -> cz += bop.value
            BdxOps.ADD_X -> cx += bop.value
            BdxOps.SUBTRACT_X -> cx += bop.value
            BdxOps.ADD_Y -> cy += bop.value
            BdxOps.SUBTRACT_Y -> cy += bop.value
            BdxOps.ADD_Z -> cz += bop.value
            BdxOps.SUBTRACT_Z -> cz += bop.value
            BdxOps.ADD_INT16_X -> cx += bop.value
            BdxOps.ADD_INT32_X -> cx += bop.value
            BdxOps.ADD_INT16_Y -> cy += bop.value
            BdxOps.ADD_INT32_Y -> cy += bop.value
            BdxOps.ADD_INT16_Z -> cz += bop.value
            BdxOps.ADD_INT32_Z -> cz += bop.value
            BdxOps.ADD_INT8_X -> cx += bop.value
            BdxOps.ADD_INT8_Y -> cy += bop.value
            BdxOps.ADD_INT8_Z -> cz += bop.value
        }
    }
    return cs
}

/**
 * Converts absolute cursor coordinates to grid coordinates and silently ignores cells outside the
 * computed box. The legacy name and data value are then translated by BlockMapper.
 */
private fun setBdxBlock(cs: CommonStructure, x: Int, y: Int, z: Int, name: String, dataValue: Int) {
    val gx = x - cs.origin[0]; val gy = y - cs.origin[1]; val gz = z - cs.origin[2]
    if (gx < 0 || gy < 0 || gz < 0 || gx >= cs.size[0] || gy >= cs.size[1] || gz >= cs.size[2]) return
    val (rn, st) = BlockMapper.runawayDataValueTransforBlock(name, dataValue)
    cs.setBlock(gx, gy, gz, Block(rn, st))
}

private fun setBdxRuntimeBlock(cs: CommonStructure, x: Int, y: Int, z: Int, runtimeId: Int) {
    val gx = x - cs.origin[0]; val gy = y - cs.origin[1]; val gz = z - cs.origin[2]
    if (gx < 0 || gy < 0 || gz < 0 || gx >= cs.size[0] || gy >= cs.size[1] || gz >= cs.size[2]) return
    // For 1283, blockID is 5 and metadata is 3.
    val blockID = runtimeId shr 8
    val metadata = runtimeId and 255
    // An ID past the end of the runtime table becomes air rather than failing.
    val blockName = if (blockID < BlockData.runtimeIdToBlock.size) BlockData.runtimeIdToBlock[blockID] else "minecraft:air"
    val (rn, st) = BlockMapper.runawayDataValueTransforBlock(blockName, metadata)
    cs.setBlock(gx, gy, gz, Block(rn, st))
}

/**
 * Integer flags become booleans, and any non-zero value counts as true.
 */
private fun commandBlockDataToNbt(
    mode: Int, command: String, customName: String, tickDelay: Int,
    executeOnFirstTick: Int, conditional: Int,
): Map<String, Pair<Int, Any>> {
    // The regex is unanchored, so an execute subcommand anywhere in the text matches. Only the
    // text picks the version; mode does not.
    val usesExecute = ExecuteTest.containsMatchIn(command)
    // Picks the version argument solely from whether the command text matched ExecuteTest.
    val version = if (usesExecute) 38 else 19
    return BlockEntity.generateCommandBlockNBT(
        command,
        customName,
        tickDelay,
        executeOnFirstTick != 0,
        conditional != 0,
        version,
    )
}
