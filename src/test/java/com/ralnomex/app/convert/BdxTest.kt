/*
 * Tests the BDX reader and writer. Each test builds BdxFile operation lists, serialises them with
 * BdxWriter and parses them back into a CommonStructure. StructureConverter.load runs with the
 * application context before each test. Positions are checked in world coordinates by subtracting
 * the structure's origin, because negative cursor moves push the origin below zero.
 */
package com.ralnomex.app.convert

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BdxTest {
    @Before
    fun load() = StructureConverter.load(RuntimeEnvironment.getApplication())

    private fun readBack(consts: List<String>, ops: List<BdxOperation>): CommonStructure {
        // Author, constant strings and operations are all that the round trip needs.
        val file = BdxFile().apply { author = "t"; constStr += consts; operations += ops }
        return BdxFile.fromBuffer(BdxWriter.save(file)).toCommonStructure()
    }

    /**
     * Turns world coordinates into local indices. With origin (-302, 0, -3), the world x -302 maps
     * to index 0.
     */
    private fun at(cs: CommonStructure, x: Int, y: Int, z: Int) = cs.getBlock(x - cs.origin[0], y - cs.origin[1], z - cs.origin[2])

    @Test
    fun cursorMovesPlaceBlocks() {
        // code, axis, step (ops 8 and 14-19 carry no operand: the code gives the step)
        val moves = listOf(
            Triple(14, 0, 1), Triple(18, 2, 1), Triple(16, 1, 1), Triple(15, 0, -1), Triple(19, 2, -1),
            Triple(28, 0, -2), Triple(17, 1, -1), Triple(30, 2, -3), Triple(29, 1, 2), Triple(20, 0, -300),
            Triple(22, 1, -1), Triple(24, 2, 4), Triple(21, 0, 298), Triple(23, 1, -1), Triple(25, 2, -2),
            Triple(8, 2, 1), Triple(6, 2, 2), Triple(12, 2, 3),
        )
        // Placement i uses constant i / 16 and data i % 16, so indices 0..15 are wool and higher
        // ones are concrete.
        fun name(i: Int) = if (i < 16) "minecraft:wool" else "minecraft:concrete"
        // The first block is wool with data 0 at the starting cursor.
        val ops = mutableListOf(BdxOperation(BdxOps.PLACE_BLOCK, blockConstantStringID = 0, blockData = 0))
        val pos = IntArray(3)
        // Maps each visited position to the last placement made there.
        val expected = mutableMapOf(listOf(0, 0, 0) to 0)
        for ((i, m) in moves.withIndex()) {
            // The operand is passed on every move. The existing note says which codes ignore it.
            ops += BdxOperation(m.first, value = m.third)
            // Placement numbers start at 1 here, because placement 0 is the initial block.
            ops += BdxOperation(BdxOps.PLACE_BLOCK, blockConstantStringID = (i + 1) / 16, blockData = (i + 1) % 16)
            // Mirrors the cursor the reader is expected to keep.
            pos[m.second] += m.third
            expected[pos.toList()] = i + 1
        }
        val cs = readBack(listOf("minecraft:wool", "minecraft:concrete"), ops)
        // The minimum per axis over all positions. x goes 1, 0, -2, -302, -4. y goes 1, 0, 2, 1,
        // 0. z goes 1, 0, -3, 1, -1, 0, 2, 5. That gives (-302, 0, -3).
        assertEquals(listOf(-302, 0, -3), cs.origin.toList())
        // Every expected position must be filled, and nothing else may be.
        assertEquals(expected.size, cs.blockIndex.count { cs.blockPalette[it].name != "minecraft:air" })
        // The position is used as the failure message.
        for ((p, i) in expected) assertEquals("$p", Block(name(i), i % 16), at(cs, p[0], p[1], p[2]))
    }

    @Test
    fun runtimeIdBlocks() {
        // Each ADD_X moves the cursor one step along x, so the three placements land at x = 0, 1
        // and 2.
        val cs = readBack(emptyList(), listOf(
            BdxOperation(BdxOps.PLACE_RUNTIME_BLOCK, runtimeId = (5 shl 8) or 3),
            BdxOperation(BdxOps.ADD_X),
            BdxOperation(BdxOps.USE_RUNTIME_ID_POOL, runtimeId = 1),
            BdxOperation(BdxOps.PLACE_RUNTIME_BLOCK, runtimeId = 33),
            BdxOperation(BdxOps.ADD_X),
            BdxOperation(BdxOps.PLACE_BLOCK_WITH_RUNTIME_ID, runtimeId = 4),
        ))
        assertEquals(Block("minecraft:planks", 3), at(cs, 0, 0, 0))
        assertEquals(Block("minecraft:chest", 2), at(cs, 1, 0, 0))
        assertEquals(Block("minecraft:bed", 3), at(cs, 2, 0, 0))
    }

    @Test
    fun commandBlockData() {
        // Constant 0 is the command block and constant 1 is the chain block.
        val cs = readBack(listOf("minecraft:command_block", "minecraft:chain_command_block"), listOf(
            BdxOperation(BdxOps.PLACE_BLOCK_WITH_COMMAND_BLOCK_DATA, blockData = 1, command = "say hi", customName = "n", tickdelay = 5, executeOnFirstTick = 1, conditional = 1),
            BdxOperation(BdxOps.ADD_Y),
            BdxOperation(BdxOps.PLACE_BLOCK, blockConstantStringID = 1, blockData = 1),
            BdxOperation(BdxOps.SET_COMMAND_BLOCK_DATA, mode = 2, command = "execute as @a run say x"),
        ))
        val keys = listOf("Command", "CustomName", "TickDelay", "auto", "conditionalMode", "Version")
        // Reads the listed tag values at (0, y, 0). Each tag is a pair, and only its value is
        // kept.
        fun nbt(y: Int) = cs.getBlockNBT(0, y, 0)!!.let { n -> keys.map { n[it]?.second } }
        assertEquals(Block("minecraft:command_block", 1), at(cs, 0, 0, 0))
        assertEquals(listOf("say hi", "n", 5, 1, 1, 19), nbt(0))
        assertEquals(Block("minecraft:chain_command_block", 1), at(cs, 0, 1, 0))
        // SET_COMMAND_BLOCK_DATA fills the block just placed at the cursor. Fields it does not
        // give come back empty or zero.
        assertEquals(listOf("execute as @a run say x", "", 0, 0, 0, 38), nbt(1))
    }

    @Test
    fun writerKeepsCommandBlockData() {
        // Air is added to the palette first, so the single cell can hold a command block.
        val cs = CommonStructure(intArrayOf(1, 1, 1))
        cs.blockPalette.add(Block("minecraft:air"))
        cs.setBlock(0, 0, 0, Block("minecraft:repeating_command_block", 1))
        // The expected values show that the fourth argument becomes auto (false to 0) and the
        // fifth becomes conditionalMode (true to 1).
        cs.setBlockNBT(0, 0, 0, BlockEntity.generateCommandBlockNBT("say hi", "n", 5, false, true, 19))
        // The encoded bytes go through the generic parser, not a BDX-specific reader.
        val nbt = StructureConverter.parseStructure(BDX.encode(cs, true))!!.getBlockNBT(0, 0, 0)!!
        assertEquals(listOf("say hi", "n", 5, 0, 1), listOf("Command", "CustomName", "TickDelay", "auto", "conditionalMode").map { nbt[it]?.second })
    }
}
