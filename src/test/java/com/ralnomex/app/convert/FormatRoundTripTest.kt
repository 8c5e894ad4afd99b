/*
 * Round-trip tests of the structure codecs. A small mixed sample is encoded as MCStructure,
 * converted to every codec that can encode, then detected and parsed back. Positions are compared
 * after shifting both sides so their smallest occupied corner sits at zero, which makes the check
 * ignore origin and padding. Further tests cover the KBDX block count, the Litematica header
 * vectors, column-relative coordinates of the JSON formats at negative origins, and entity
 * positions in MianYang V2.
 */
package com.ralnomex.app.convert

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FormatRoundTripTest {
    /**
     * Runs before each test, ahead of any encode or parse.
     */
    @Before
    fun load() = StructureConverter.load(RuntimeEnvironment.getApplication())

    private fun sample(): CommonStructure {
        // 4 by 2 by 3, with air as palette entry 0.
        val cs = CommonStructure(intArrayOf(4, 2, 3))
        cs.blockPalette.add(Block("minecraft:air"))
        cs.setBlock(0, 0, 0, Block("minecraft:stone", 0))
        cs.setBlock(1, 0, 0, Block("minecraft:oak_stairs", 2))
        cs.setBlock(0, 1, 0, Block("minecraft:command_block", 1))
        // The command sets auto on and conditional off, and later checks look for its "say hi"
        // text.
        cs.setBlockNBT(0, 1, 0, BlockEntity.generateCommandBlockNBT("say hi", "", 0, true, false, 19))
        // a repeated block alone at the far x; seven palette entries need three bits, and the
        // litematic cell at (1, 1, 2) crosses a long boundary
        cs.setBlock(3, 0, 2, Block("minecraft:stone", 0))
        cs.setBlock(1, 1, 2, Block("minecraft:planks", 3))
        cs.setBlock(2, 0, 1, Block("minecraft:wool", 14))
        cs.setBlock(2, 1, 1, Block("minecraft:glass", 0))
        return cs
    }

    /**
     * Maps each non-air position to "name@data", or to the name alone when data is false.
     */
    private fun blocks(cs: CommonStructure, data: Boolean = true): Map<List<Int>, String> {
        val out = HashMap<List<Int>, String>()
        for (x in 0 until cs.size[0]) for (y in 0 until cs.size[1]) for (z in 0 until cs.size[2]) {
            // Empty cells are skipped.
            val b = cs.getBlock(x, y, z) ?: continue
            if (b.name != "minecraft:air") out[listOf(x, y, z)] = if (data) "${b.name}@${b.dataValue.second}" else b.name
        }
        // Smallest occupied coordinate on each axis. minOf throws when there is no non-air block,
        // so the map must not be empty.
        val min = (0..2).map { i -> out.keys.minOf { it[i] } }
        // Shifts every key by that minimum. A read-back structure padded to (1, 0, 0) still
        // compares equal to the sample at (0, 0, 0).
        return out.mapKeys { (k, _) -> k.indices.map { k[it] - min[it] } }
    }

    @Test
    fun everyWritableFormatReadsBack() {
        // The same MCStructure bytes are the source for every codec.
        val src = MCSTRUCTURE.encode(sample(), true)
        // Sponge and Litematica files hold Java names; KBDX stores a command block's mode for its data value
        val namesOnly = setOf("SCHEM_V1", "LITEMATIC_V1", "KBDX")
        // These formats are excused from the command-text check.
        val noNbt = setOf("SCHEMATIC", "SCHEM_V1", "LITEMATIC_V1", "RUNAWAY", "TIMEBUILDER_V1")
        // Failures are collected so that one run reports every codec, not just the first.
        val failures = mutableListOf<String>()
        for (codec in Codecs.supportCodecs.filter { it.canEncode }) {
            try {
                val (bytes, name) = StructureConverter.convert(src, "a.mcstructure", codec.name)
                // The output keeps the input's base name with the codec's default extension.
                assertEquals("a" + codec.defaultExtension, name)
                // Command outputs are not parsed back, so only their name is checked.
                if (codec.name in setOf("FUNCTION_COMMAND", "TEXT_COMMAND")) continue
                val back = StructureConverter.parseStructure(bytes)!!
                // The data value is compared unless the format keeps names only.
                val data = codec.name !in namesOnly
                val got = blocks(back, data)
                // Content detection must name the codec that wrote the bytes.
                val type = StructureConverter.detectByContent(bytes)
                // Holds if the format is excused or any block entity's Command is "say hi".
                val cmd = codec.name in noNbt || back.blockNbt.values.any { it["Command"]?.second == "say hi" }
                if (got != blocks(sample(), data) || type != codec.name || !cmd) failures += "${codec.name}: $type $cmd $got"
            } catch (e: Throwable) {
                failures += "${codec.name}: $e"
            }
        }
        // Comparing against an empty string prints the whole failure list in the assertion
        // message.
        assertEquals("", failures.joinToString("\n"))
    }

    @Test
    fun kbdxOfTenBlocksReadsBack() {
        // the count 0A 00 00 00 also parses as an empty NBT compound
        val cs = CommonStructure(intArrayOf(10, 1, 1))
        cs.blockPalette.add(Block("minecraft:air"))
        // Data values alternate between 0 and 1 along the row.
        for (x in 0 until 10) cs.setBlock(x, 0, 0, Block("minecraft:stone", x % 2))
        val (bytes, _) = StructureConverter.convert(MCSTRUCTURE.encode(cs, true), "a.mcstructure", "KBDX")
        // Despite the ambiguity above, content detection must still report KBDX.
        assertEquals("KBDX", StructureConverter.detectByContent(bytes))
        // Names and data must both survive for all ten blocks.
        assertEquals(blocks(cs), blocks(StructureConverter.parseStructure(bytes)!!))
    }

    @Test
    fun litematicHeaderAndRegionVectors() {
        // Tag values come back as (tag id, value) pairs, and 3 is the NBT Int tag.
        val root = NbtParser.read(LITEMATIC_V1.encode(sample(), true))
        assertEquals(3 to 6, root["Version"])
        val region = NbtParser.child(NbtParser.child(root, "Regions")!!, "main")!!
        fun vec(key: String) = NbtParser.child(region, key)!!.let { v -> listOf("x", "y", "z").map { v[it] } }
        // The region is placed at zero.
        assertEquals(listOf(3 to 0, 3 to 0, 3 to 0), vec("Position"))
        // The region size equals the sample's 4 by 2 by 3.
        assertEquals(listOf(3 to 4, 3 to 2, 3 to 3), vec("Size"))
    }

    @Test
    fun negativeCoordinatesStayInsideTheirColumns() {
        // The three stones sit at world x -20..-18, y 0, z -5.
        val cs = CommonStructure(intArrayOf(3, 1, 1)).apply { origin = intArrayOf(-20, 0, -5) }
        cs.blockPalette.add(Block("minecraft:air"))
        for (x in 0..2) cs.setBlock(x, 0, 0, Block("minecraft:stone", 0))
        // Collects the nested arrays of a block list, yielding nothing for a null list.
        fun arrays(a: JSONArray?) = (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONArray(it) }
        fun ints(a: JSONArray) = (0 until a.length()).map { a.getInt(it) }
        // GangBan is a top-level array of objects, and each object's "data" holds one array per
        // block entry.
        val gangBan = JSONArray(String(GANGBAN_V3.encode(cs, true))).let { a -> (0 until a.length()).flatMap { arrays(a.optJSONObject(it)?.optJSONArray("data")) } }
        val mianYang = JSONObject(String(MIANYANG_V1.encode(cs, true))).getJSONArray("chunkedBlocks").let { a -> (0 until a.length()).flatMap { arrays(a.getJSONObject(it).getJSONArray("blocks")) } }
        val fuHong = JSONObject(String(FUHONG_V3.encode(cs, true))).getJSONArray("FuHongBuild").let { a -> (0 until a.length()).flatMap { arrays(a.getJSONObject(it).getJSONArray("block")) } }
        // x and z offsets from the column corner: 16-wide columns, and FuHong's 32-wide ones
        assertEquals(12, (gangBan + mianYang).flatMap { listOf(it.getInt(2), it.getInt(4)) }.count { it in 0..15 })
        // FuHong keeps x and z in arrays at positions 2 and 4. Their six values in total must fall
        // in 0..31.
        assertEquals(6, fuHong.flatMap { ints(it.getJSONArray(2)) + ints(it.getJSONArray(4)) }.count { it in 0..31 })
        // Each format must restore the negative origin exactly.
        for (c in listOf(GANGBAN_V3, MIANYANG_V1, FUHONG_V3)) assertEquals(listOf(-20, 0, -5), StructureConverter.parseStructure(c.encode(cs, true))!!.origin.toList())
    }

    @Test
    fun mianYangEntitiesKeepTheirPlace() {
        // Two stones, with the origin away from zero on every axis.
        val cs = CommonStructure(intArrayOf(2, 1, 1)).apply { origin = intArrayOf(5, 64, -3) }
        cs.blockPalette.add(Block("minecraft:air"))
        for (x in 0..1) cs.setBlock(x, 0, 0, Block("minecraft:stone", 0))
        // The entity is given in the structure's own coordinates.
        cs.entityNbt += BlockEntity.generateEntity("armor_stand", intArrayOf(1, 0, 0))!!
        val back = StructureConverter.parseStructure(MIANYANG_V2.encode(cs, true))!!
        // Pos must come back as (1, 0, 0), not shifted by the origin (5, 64, -3).
        assertEquals(listOf(1f, 0f, 0f), back.entityNbt.single()["Pos"]!!.second)
    }
}
