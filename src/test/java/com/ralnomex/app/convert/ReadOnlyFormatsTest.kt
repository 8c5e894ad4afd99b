/*
 * Robolectric tests that build sample files of several read-only formats in memory, then check
 * that StructureConverter names the format from the content alone. NBT samples are written with
 * NbtParser.write and the others are JSON text. Each parsed CommonStructure is checked for size,
 * every non-air block, and in places its origin and block NBT. Expected blocks use Bedrock names
 * and states, so the tests also fix how each format's block names and states are converted.
 */
package com.ralnomex.app.convert

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReadOnlyFormatsTest {
    @Before
    fun load() = StructureConverter.load(RuntimeEnvironment.getApplication())

    /**
     * Builds a string tag (id 8).
     */
    private fun s(v: String) = 8 to v
    /**
     * Builds a compound tag (id 10) whose entries keep their order.
     */
    private fun c(vararg e: Pair<String, Pair<Int, Any?>>) = 10 to linkedMapOf(*e)

    /**
     * Checks the detected format and the size, then gathers every non-air cell under its [x, y, z]
     * key. The whole map is compared, so a missing or extra block fails. Cells where getBlock
     * gives null are skipped.
     */
    private fun read(bytes: ByteArray, format: String, size: List<Int>, expected: Map<List<Int>, Block>): CommonStructure {
        assertEquals(format, StructureConverter.detectByContent(bytes))
        val cs = StructureConverter.parseStructure(bytes)!!
        assertEquals(size, cs.size.toList())
        val got = HashMap<List<Int>, Block>()
        for (x in 0 until cs.size[0]) for (y in 0 until cs.size[1]) for (z in 0 until cs.size[2]) {
            val b = cs.getBlock(x, y, z) ?: continue
            if (b.name != "minecraft:air") got[listOf(x, y, z)] = b
        }
        assertEquals(expected, got)
        return cs
    }

    /**
     * The expected Bedrock oak stairs, built from a direction and an upside-down flag.
     */
    private fun stairs(dir: Int, up: Boolean) = Block("minecraft:oak_stairs", mapOf("upside_down_bit" to up, "weirdo_direction" to dir))

    @Test
    fun javaStructure() {
        // The blocks list points into the palette through "state". Properties are string tags, as
        // Java structure files store them.
        val root = linkedMapOf(
            "size" to (9 to listOf(2, 2, 3)),
            "palette" to (9 to listOf(
                linkedMapOf("Name" to s("minecraft:stone")),
                linkedMapOf("Name" to s("minecraft:oak_stairs"), "Properties" to c("facing" to s("west"), "half" to s("top"), "shape" to s("straight"))),
                linkedMapOf("Name" to s("minecraft:command_block"), "Properties" to c("facing" to s("up"), "conditional" to s("true"))),
            )),
            "blocks" to (9 to listOf(
                linkedMapOf("pos" to (9 to listOf(0, 0, 0)), "state" to (3 to 0)),
                linkedMapOf("pos" to (9 to listOf(1, 0, 2)), "state" to (3 to 1)),
                linkedMapOf("pos" to (9 to listOf(0, 1, 1)), "state" to (3 to 2)),
            )),
            "entities" to (9 to emptyList<Any>()),
        )
        // West-facing top stairs are expected as upside-down with direction 1. A command block
        // facing up with conditional "true" becomes facing_direction 1 with conditional_bit true.
        read(NbtParser.write(root, "gzip", false), "JAVASTRUCTURE", listOf(2, 2, 3), mapOf(
            listOf(0, 0, 0) to Block("minecraft:stone", 0),
            listOf(1, 0, 2) to stairs(1, true),
            listOf(0, 1, 1) to Block("minecraft:command_block", mapOf("conditional_bit" to true, "facing_direction" to 1)),
        ))
    }

    @Test
    fun spongeSchemV2AndV3() {
        // Data runs x fastest, then z, then y; the palette maps each block to its id: 0 is not air
        // here, and 200 needs a two-byte varint
        val cells = IntArray(12) { 1 }.also { it[0] = 0; it[0 * 6 + 2 * 2 + 1] = 2; it[1 * 6 + 1 * 2 + 0] = 200; it[1 * 6 + 2 * 2 + 1] = 3 }
        // For values under 128 the varint is a single byte. 200 gives (200 and 0x7F) or 0x80 =
        // 0xC8, then 200 shr 7 = 1, so the bytes are C8 01.
        val data = cells.flatMap { v -> if (v < 128) listOf(v.toByte()) else listOf((v and 0x7F or 0x80).toByte(), (v shr 7).toByte()) }.toByteArray()
        val palette = c(
            "minecraft:stone" to (3 to 0), "minecraft:air" to (3 to 1), "minecraft:oak_planks" to (3 to 2),
            "minecraft:chest" to (3 to 3), "minecraft:white_concrete" to (3 to 200),
        )
        val dims = arrayOf("Width" to (2 to 2.toShort()), "Height" to (2 to 2.toShort()), "Length" to (2 to 3.toShort()))
        // The version 3 layout nests the palette and the "Data" array under "Blocks".
        val body = linkedMapOf("Version" to (3 to 3), *dims, "Blocks" to c("Palette" to palette, "Data" to (7 to data)))
        // an ordinary version 2 file keeps its palette and block data at the root
        val v2 = linkedMapOf("Version" to (3 to 2), *dims, "Palette" to palette, "BlockData" to (7 to data))
        // Java names come out as Bedrock ones: oak_planks becomes planks with wood_type oak,
        // white_concrete becomes concrete with color white, and the chest gains facing_direction
        // 0.
        val expected = mapOf(
            listOf(0, 0, 0) to Block("minecraft:stone", mapOf("stone_type" to "stone")),
            listOf(1, 0, 2) to Block("minecraft:planks", mapOf("wood_type" to "oak")),
            listOf(0, 1, 1) to Block("minecraft:concrete", mapOf("color" to "white")),
            listOf(1, 1, 2) to Block("minecraft:chest", mapOf("facing_direction" to 0)),
        )
        // The same body at the root is expected as SCHEM_V2, wrapped under "Schematic" as
        // SCHEM_V3, and the root-level palette layout as SCHEM_V1.
        val files: List<Pair<Map<String, Pair<Int, Any?>>, String>> = listOf(body to "SCHEM_V2", linkedMapOf("Schematic" to (10 to body)) to "SCHEM_V3", v2 to "SCHEM_V1")
        for ((root, format) in files) {
            val cs = read(NbtParser.write(root, "gzip", false), format, listOf(2, 2, 3), expected)
            // No file carries block entities, yet the chest cell must be the only key in blockNbt.
            assertEquals(setOf(cs.indexOf(1, 1, 2)), cs.blockNbt.keys)
        }
    }

    @Test
    fun litematicRegionOfNegativeSize() {
        // size -2 reaches from the position one block toward negative x
        fun vec(x: Int, y: Int, z: Int) = c("x" to (3 to x), "y" to (3 to y), "z" to (3 to z))
        // The single long 1 puts palette index 1 (stone) in the first cell and 0 (air) in the
        // second.
        val region = c(
            "Position" to vec(0, 0, 0), "Size" to vec(-2, 1, 1),
            "BlockStatePalette" to (9 to listOf(linkedMapOf("Name" to s("minecraft:air")), linkedMapOf("Name" to s("minecraft:stone")))),
            "BlockStates" to (12 to longArrayOf(1L)),
        )
        val root = linkedMapOf("Version" to (3 to 6), "Regions" to c("r" to region))
        // The negative size comes out as a positive 2×1×1.
        val cs = read(NbtParser.write(root, "gzip", false), "LITEMATIC_V1", listOf(2, 1, 1), mapOf(listOf(0, 0, 0) to Block("minecraft:stone", mapOf("stone_type" to "stone"))))
        // The lowest x is 0 + (-2) + 1 = -1.
        assertEquals(listOf(-1, 0, 0), cs.origin.toList())
    }

    @Test
    fun schematicKeepsTileEntities() {
        val item = linkedMapOf("id" to s("minecraft:apple"), "Count" to (1 to 3.toByte()), "Slot" to (1 to 0.toByte()))
        val chest = linkedMapOf("id" to s("Chest"), "x" to (3 to 1), "y" to (3 to 0), "z" to (3 to 0), "Items" to (9 to listOf(item)))
        // Blocks holds the legacy ids 1 and 54, with data values 0 and 2. The chest tile entity
        // sits at x = 1.
        val root = linkedMapOf(
            "Width" to (2 to 2.toShort()), "Height" to (2 to 1.toShort()), "Length" to (2 to 1.toShort()),
            "Blocks" to (7 to byteArrayOf(1, 54)), "Data" to (7 to byteArrayOf(0, 2)),
            "Entities" to (9 to emptyList<Any>()), "TileEntities" to (9 to listOf(chest)),
        )
        val cs = read(NbtParser.write(root, "gzip", false), "SCHEMATIC", listOf(2, 1, 1), mapOf(
            listOf(0, 0, 0) to Block("minecraft:stone", 0),
            listOf(1, 0, 0) to Block("minecraft:chest", 2),
        ))
        // The chest's Items list must survive, attached to its cell.
        assertEquals(1, (cs.getBlockNBT(1, 0, 0)!!["Items"]!!.second as List<*>).size)
    }

    @Test
    fun fuHongV1() {
        // Blocks sit at (3,10,-1) and (4,11,-1), so the size is 2×2×1 and the origin is the
        // minimum corner. "stone" has no namespace.
        val json = """[{"name":"stone","aux":1,"x":[3],"y":[10],"z":[-1]},{"name":"minecraft:oak_stairs","aux":6,"x":[4],"y":[11],"z":[-1]}]"""
        // The name gains "minecraft:" and stone keeps aux 1 as its data value. Stairs with aux 6
        // are expected as upside-down with direction 2.
        val cs = read(json.toByteArray(), "FUHONG_V1", listOf(2, 2, 1), mapOf(
            listOf(0, 0, 0) to Block("minecraft:stone", 1),
            listOf(1, 1, 0) to stairs(2, true),
        ))
        assertEquals(listOf(3, 10, -1), cs.origin.toList())
    }

    @Test
    fun fuHongV2() {
        // x, y, z and a are parallel arrays, giving wool at (5,0,0) and (7,0,1) and a command
        // block at (6,1,0). The corners are (5,0,0) and (7,1,1), so the size is 3×2×2.
        val json = """{"Build_Info":{},"FuHongBuild_FinalFormat":[{"block":[
            {"n":"minecraft:wool","x":[5,7],"y":[0,0],"z":[0,1],"a":[14,1]},
            {"n":"minecraft:command_block","x":[6],"y":[1],"z":[0],"a":[9],"c":[["say hi",5,1,"nm"]]}]}]}"""
        val cs = read(json.toByteArray(), "FUHONG_V2", listOf(3, 2, 2), mapOf(
            listOf(0, 0, 0) to Block("minecraft:wool", 14),
            listOf(2, 0, 1) to Block("minecraft:wool", 1),
            listOf(1, 1, 0) to Block("minecraft:command_block", 9),
        ))
        val nbt = cs.getBlockNBT(1, 1, 0)!!.mapValues { it.value.second }
        // The four values in "c", plus a conditionalMode of 1, must land under these NBT keys.
        assertEquals(listOf("say hi", "nm", 5, 1, 1), listOf("Command", "CustomName", "TickDelay", "auto", "conditionalMode").map { nbt[it] })
    }

    @Test
    fun qingXuV1() {
        // Builds a palette entry holding a name and a states compound.
        fun pal(name: String, vararg st: Pair<String, Pair<Int, Any?>>) = linkedMapOf("name" to s(name), "states" to c(*st))
        val root = linkedMapOf(
            "Version" to (3 to 1), "width" to (3 to 2), "height" to (3 to 1), "length" to (3 to 2),
            "palette" to (9 to listOf(
                pal("minecraft:air"),
                pal("minecraft:stone", "stone_type" to s("granite")),
                pal("minecraft:oak_stairs", "upside_down_bit" to (1 to 1.toByte()), "weirdo_direction" to (3 to 3)),
            )),
            // indexOf order: x outermost, z fastest
            "blocks" to (11 to intArrayOf(0, 1, 2, 0)),
        )
        // Uncompressed NBT. Index 1, at (0,0,1), is granite, expected as stone with data value 1.
        // Index 2, at (1,0,0), is the stairs, whose byte bit 1 becomes true.
        read(NbtParser.write(root, null, false), "QINGXU_V1", listOf(2, 1, 2), mapOf(
            listOf(0, 0, 1) to Block("minecraft:stone", 1),
            listOf(1, 0, 0) to stairs(3, true),
        ))
    }
}
