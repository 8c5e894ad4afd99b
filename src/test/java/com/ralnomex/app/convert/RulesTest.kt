/*
 * Tests of BlockMapper's conversions: legacy data values to Bedrock states and back, upgrading old
 * names, and Java to Bedrock. It also tests CommonStructure.split, the two command encoders and
 * StructureInfoExtractor, all after StructureConverter.load. Tests that swap a BlockData table
 * restore it in finally, so later tests see the loaded data.
 */
package com.ralnomex.app.convert

import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun load() = StructureConverter.load(RuntimeEnvironment.getApplication())

    /**
     * Default Bedrock bed states, which tests overlay with a direction or the head bit.
     */
    private val bed = mapOf("direction" to 0, "head_piece_bit" to false, "occupied_bit" to false)

    @Test
    fun transforBlock() {
        val m = BlockMapper
        // A name without a namespace gains "minecraft:", and wool with data value 14 maps to red.
        assertEquals("minecraft:wool" to mapOf("color" to "red"), m.transforBlock("wool", 14))
        // Data value 99 for stone is expected to fall back to stone_type "stone".
        assertEquals("minecraft:stone" to mapOf("stone_type" to "stone"), m.transforBlock("minecraft:stone", 99))
        assertEquals("minecraft:grass" to emptyMap<String, Any>(), m.transforBlock("minecraft:grass_block", 0))
        // A camelCase legacy name maps to a snake_case one.
        assertEquals("minecraft:sea_lantern" to emptyMap<String, Any>(), m.transforBlock("seaLantern"))
        assertEquals("minecraft:white_wool" to mapOf("color" to "white"), m.transforBlock("minecraft:white_wool"))
        // The vertical_half "top" becomes top_slot_bit true, stone_slab_type passes through, and
        // the unknown key "x" is dropped.
        assertEquals(
            "minecraft:stone_block_slab" to mapOf("stone_slab_type" to "brick", "top_slot_bit" to true),
            m.transforBlock("stone_block_slab", mapOf("minecraft:vertical_half" to "top", "stone_slab_type" to "brick", "x" to 1)),
        )
        // Cardinal east gives facing_direction 5, south gives 3, and for the bed, north gives
        // direction 2.
        assertEquals(mapOf("facing_direction" to 5), m.transforBlock("chest", mapOf("minecraft:cardinal_direction" to "east")).second)
        assertEquals(mapOf("facing_direction" to 3), m.transforBlock("chest", mapOf("minecraft:cardinal_direction" to "south")).second)
        assertEquals(bed + ("direction" to 2), m.transforBlock("bed", mapOf("minecraft:cardinal_direction" to "north")).second)
        // An unknown colour value falls back to white.
        assertEquals(mapOf("color" to "white"), m.transforBlock("wool", mapOf("color" to "nope")).second)
    }

    @Test
    fun dataValuesAndUpgrade() {
        val m = BlockMapper
        assertEquals(35 to 14, m.transforDatavalue("minecraft:wool", mapOf("color" to "red")))
        // In reverse, red wool gives (35, 14), and an unknown colour gives data value 0.
        assertEquals(35 to 0, m.transforDatavalue("minecraft:wool", mapOf("color" to "nope")))
        // 5 = 4 + 1 is expected to give upside-down with direction 1.
        assertEquals(mapOf("upside_down_bit" to true, "weirdo_direction" to 1), m.runawayDataValueTransforBlock("spruce_stairs", 5).second)
        assertEquals(mapOf("old_log_type" to "spruce", "pillar_axis" to "y"), m.runawayDataValueTransforBlock("minecraft:log", 13).second)
        assertEquals("minecraft:wool" to mapOf("color" to "red"), m.runawayDataValueTransforBlock("wool", 14))
        // Only white wool is upgraded to its own name with no states. Red wool, with no such entry
        // here, stays as it is.
        assertEquals("minecraft:white_wool" to emptyMap<String, Any>(), m.upgradeBlock("minecraft:wool", mapOf("color" to "white")))
        assertEquals("minecraft:wool" to mapOf("color" to "red"), m.upgradeBlock("minecraft:wool", mapOf("color" to "red")))
        assertEquals("minecraft:grass" to emptyMap<String, Any>(), m.upgradeBlock("minecraft:grass_block", emptyMap()))
        val old = BlockData.oldBlockData
        try {
            // an entry of two states matches only when both do
            BlockData.oldBlockData = mapOf("minecraft:mossy_stone" to BlockData.OldBlock("minecraft:stone", mapOf("stone_type" to "mossy", "age" to 1)))
            val states = mapOf("stone_type" to "granite", "age" to 1)
            assertEquals("minecraft:stone" to states, m.upgradeBlock("minecraft:stone", states))
        } finally {
            BlockData.oldBlockData = old
        }
    }

    @Test
    fun javaToBedrock() {
        val m = BlockMapper
        assertEquals(Triple("minecraft:planks", mapOf("wood_type" to "oak"), false), m.jeTransforBeBlock("minecraft:oak_planks", emptyMap()))
        // The colour in red_bed is dropped. facing north becomes direction 2, and part head sets
        // head_piece_bit.
        assertEquals(
            Triple("minecraft:bed", bed + mapOf("direction" to 2, "head_piece_bit" to true), false),
            m.jeTransforBeBlock("red_bed", mapOf("facing" to "north", "part" to "head")),
        )
        assertEquals(mapOf("stone_slab_type" to "smooth_stone", "top_slot_bit" to true), m.jeTransforBeBlock("minecraft:smooth_stone_slab", mapOf("type" to "top")).second)
        // type double turns the slab into its double-slab name.
        assertEquals("minecraft:blackstone_double_slab", m.jeTransforBeBlock("minecraft:blackstone_slab", mapOf("type" to "double")).first)
        // The third element is expected to be true when waterlogged is set.
        assertTrue(m.jeTransforBeBlock("minecraft:oak_stairs", mapOf("waterlogged" to true)).third)
        // South and north true with east false give 5.
        assertEquals(mapOf("vine_direction_bits" to 5), m.jeTransforBeBlock("minecraft:vine", mapOf("south" to true, "north" to true, "east" to false)).second)
        // Java structure files store states as strings
        assertTrue(m.jeTransforBeBlock("minecraft:oak_stairs", mapOf("waterlogged" to "true")).third)
        assertEquals(mapOf("vine_direction_bits" to 5), m.jeTransforBeBlock("minecraft:vine", mapOf("south" to "true", "north" to "true", "east" to "false")).second)
        val ids = BlockData.jeIdentifier
        try {
            // A jeIdentifier entry maps a Java state value to Bedrock states: shade "dark" gives
            // color red.
            BlockData.jeIdentifier = ids + ("minecraft:red_wool" to mapOf("name" to "minecraft:wool", "shade" to mapOf("color" to mapOf("dark" to "red"))))
            assertEquals(mapOf("color" to "red"), m.jeTransforBeBlock("minecraft:red_wool", mapOf("shade" to "dark")).second)
        } finally {
            BlockData.jeIdentifier = ids
        }
    }

    @Test
    fun split() {
        val cs = CommonStructure(intArrayOf(3, 2, 2))
        // The data value of each block is its own index, so every cell differs.
        for (x in 0..2) for (y in 0..1) for (z in 0..1) cs.setBlock(x, y, z, Block("minecraft:wool", cs.indexOf(x, y, z)))
        val cmd = mapOf("Command" to (8 to "in"))
        cs.setBlockNBT(2, 1, 1, cmd)
        // This NBT lies outside the split region, at x = 0.
        cs.setBlockNBT(0, 1, 1, mapOf("Command" to (8 to "out")))
        fun pig(vararg p: Float) = mapOf("id" to (8 to "pig"), "Pos" to (9 to p.toList()))
        cs.entityNbt += listOf(pig(1.5f, 0f, 1f), pig(0.5f, 0f, 0f), pig(2.5f, 1.5f, 1.5f))
        // The second corner is inclusive: (1,0,0) to (2,1,1) gives 2×2×2.
        val part = cs.split(intArrayOf(1, 0, 0), intArrayOf(2, 1, 1))
        assertEquals(listOf(2, 2, 2), part.size.toList())
        for (x in 0..1) for (y in 0..1) for (z in 0..1) assertEquals(cs.getBlock(x + 1, y, z), part.getBlock(x, y, z))
        // The NBT from (2,1,1) moves to (1,1,1), and the one outside is dropped.
        assertEquals(mapOf(part.indexOf(1, 1, 1) to cmd), part.blockNbt)
        // x shifts by -1. The pig at x 0.5 lies before the region and is dropped. The pig at x 2.5
        // stays, as 1.5.
        assertEquals(listOf(listOf(0.5f, 0f, 1f), listOf(1.5f, 1.5f, 1.5f)), part.entityNbt.map { it["Pos"]!!.second })
        // An end corner below the start on x is rejected.
        assertThrows(ConversionException::class.java) { cs.split(intArrayOf(2, 0, 0), intArrayOf(1, 1, 1)) }
    }

    /**
     * Matches fill or setblock with relative coordinates, an optional second corner and the block
     * string.
     */
    private val cmdRe = Regex("/?(fill|setblock) ~(-?\\d+) ~(-?\\d+) ~(-?\\d+)(?: ~(-?\\d+) ~(-?\\d+) ~(-?\\d+))? (\\S+)")

    /**
     * Expands each command into the cells it covers. put returns the previous value, so a cell set
     * twice fails the test. Lines that do not match are skipped.
     */
    private fun covered(lines: List<String>): Map<List<Int>, String> {
        val out = HashMap<List<Int>, String>()
        for (line in lines) {
            val g = cmdRe.matchEntire(line)?.groupValues ?: continue
            val a = (2..4).map { g[it].toInt() }
            val b = if (g[5].isEmpty()) a else (5..7).map { g[it].toInt() }
            for (x in a[0]..b[0]) for (y in a[1]..b[1]) for (z in a[2]..b[2]) assertEquals(null, out.put(listOf(x, y, z), g[8]))
        }
        return out
    }

    @Test
    fun commandEncodersCoverExactlyTheBlocks() {
        val cs = CommonStructure(intArrayOf(82, 2, 2))
        // The int setBlock calls below pass index 0, which is expected to be this air entry.
        cs.blockPalette.add(Block("minecraft:air"))
        val stone = Block("minecraft:stone", 0)
        for (x in 0 until 82) for (y in 0..1) for (z in 0..1) cs.setBlock(x, y, z, stone)
        cs.setBlock(0, 1, 0, 0)
        cs.setBlock(40, 0, 1, 0)
        // 82 columns, with two air gaps and a different block at the far end.
        cs.setBlock(81, 1, 1, Block("minecraft:wool", 14))
        val expected = HashMap<List<Int>, String>()
        // Every non-air cell, keyed by its coordinates, with its block string.
        for (x in 0 until 82) for (y in 0..1) for (z in 0..1) cs.getBlock(x, y, z)!!.takeIf { it.name != "minecraft:air" }?.let { expected[listOf(x, y, z)] = it.blockString }

        val zip = ZipInputStream(FUNCTION_COMMAND.encode(cs, true).inputStream())
        // Reads only zip entries whose names start with "Loader/process". readBytes reads the
        // current entry.
        val lines = generateSequence { zip.nextEntry }.filter { it.name.startsWith("Loader/process") }.flatMap { zip.readBytes().decodeToString().lines() }.toList()
        assertEquals(expected, covered(lines))
        // Text output must cover the same cells exactly once.
        assertEquals(expected, covered(TEXT_COMMAND.encode(cs, true).decodeToString().lines()))
    }

    @Test
    fun extractInfo() {
        val json = """[{"name":"stone","x":[0],"y":[0],"z":[0]},{"name":"stone","x":[3],"y":[0],"z":[0]},{"name":"command_block","x":[1],"y":[0],"z":[0]}]"""
        val info = StructureInfoExtractor.extract(json.toByteArray())!!
        // The stones at x 0 and 3 give a width of 4, and the command block is counted as the one
        // block with NBT.
        assertEquals(listOf("FUHONG_V1", 4, 3, 3, 1), listOf(info.format, info.width, info.blockCount, info.paletteSize, info.blockNbtCount))
    }
}
