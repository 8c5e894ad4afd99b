package com.ralnomex.app.convert

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FormatRoundTripTest {
    @Before
    fun load() = StructureConverter.load(RuntimeEnvironment.getApplication())

    private fun sample(): CommonStructure {
        val cs = CommonStructure(intArrayOf(2, 2, 1))
        cs.blockPalette.add(Block("minecraft:air"))
        cs.setBlock(0, 0, 0, Block("minecraft:stone", 0))
        cs.setBlock(1, 0, 0, Block("minecraft:oak_stairs", 2))
        cs.setBlock(0, 1, 0, Block("minecraft:command_block", 1))
        cs.setBlockNBT(0, 1, 0, BlockEntity.generateCommandBlockNBT("say hi", "", 0, true, false, 19))
        return cs
    }

    private fun blocks(cs: CommonStructure, data: Boolean = true): Map<List<Int>, String> {
        val out = HashMap<List<Int>, String>()
        for (x in 0 until cs.size[0]) for (y in 0 until cs.size[1]) for (z in 0 until cs.size[2]) {
            val b = cs.getBlock(x, y, z) ?: continue
            if (b.name != "minecraft:air") out[listOf(x, y, z)] = if (data) "${b.name}@${b.dataValue.second}" else b.name
        }
        val min = (0..2).map { i -> out.keys.minOf { it[i] } }
        return out.mapKeys { (k, _) -> k.indices.map { k[it] - min[it] } }
    }

    @Test
    fun everyWritableFormatReadsBack() {
        val src = MCSTRUCTURE.encode(sample(), true)
        // Sponge and Litematica files hold Java names; KBDX stores a command block's mode for its data value
        val namesOnly = setOf("SCHEM_V1", "LITEMATIC_V1", "KBDX")
        val noNbt = setOf("SCHEMATIC", "SCHEM_V1", "LITEMATIC_V1", "RUNAWAY", "TIMEBUILDER_V1")
        val failures = mutableListOf<String>()
        for (codec in Codecs.supportCodecs.filter { it.canEncode }) {
            try {
                val (bytes, name) = StructureConverter.convert(src, "a.mcstructure", codec.name)
                assertEquals("a" + codec.defaultExtension, name)
                if (codec.name in setOf("FUNCTION_COMMAND", "TEXT_COMMAND")) continue
                val back = StructureConverter.parseStructure(bytes)!!
                val data = codec.name !in namesOnly
                val got = blocks(back, data)
                val type = StructureConverter.detectByContent(bytes)
                val cmd = codec.name in noNbt || back.blockNbt.values.any { it["Command"]?.second == "say hi" }
                if (got != blocks(sample(), data) || type != codec.name || !cmd) failures += "${codec.name}: $type $cmd $got"
            } catch (e: Throwable) {
                failures += "${codec.name}: $e"
            }
        }
        assertEquals("", failures.joinToString("\n"))
    }

    @Test
    fun kbdxOfTenBlocksReadsBack() {
        // the count 0A 00 00 00 also parses as an empty NBT compound
        val cs = CommonStructure(intArrayOf(10, 1, 1))
        cs.blockPalette.add(Block("minecraft:air"))
        for (x in 0 until 10) cs.setBlock(x, 0, 0, Block("minecraft:stone", x % 2))
        val (bytes, _) = StructureConverter.convert(MCSTRUCTURE.encode(cs, true), "a.mcstructure", "KBDX")
        assertEquals("KBDX", StructureConverter.detectByContent(bytes))
        assertEquals(blocks(cs), blocks(StructureConverter.parseStructure(bytes)!!))
    }
}
