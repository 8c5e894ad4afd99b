/*
 * Converts a CommonStructure into an in-memory zip of Minecraft mcfunction files that rebuild it
 * with setblock and fill commands. encode cuts the structure into full-height columns of at most
 * 80 by 80 blocks. For each column, generateCommands and buildCommand merge runs of equal blocks
 * into boxes, and the resulting commands are spread over numbered process files. A single
 * ProcessCounter score drives these steps in order: __wait__ moves a ticking area and starts a
 * countdown before each column, and __loop__ advances the counter and runs the matching process
 * file once the countdown is zero.
 */
package com.ralnomex.app.convert

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs

object FunctionCommandEncoder {
    /**
     * Returns the zip bytes only after use has closed the stream, because the zip's central
     * directory is written on close.
     */
    fun encode(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        val baos = ByteArrayOutputStream()
        ZipOutputStream(baos).use { zos ->
            // 初始化文件
            val initContent = """scoreboard objectives add StructureLoader dummy
scoreboard players set ProcessCounter StructureLoader 0
scoreboard players set CountDownTime StructureLoader 0
setblock ~ ~ ~ repeating_command_block["facing_direction"=1]
setblock ~ ~1 ~ chain_command_block["facing_direction"=1]
tellraw @p {"rawtext":[{"text":"请按照以下流程生成建筑：\n1. 在循环命令方块里插入命令\n   function Loader/__loop__\n2. 在连锁命令方块里插入命令\n   function Loader/__wait__\n3. 启动循环命令方块"}]}""".split("\n")
            writeZipEntry(zos, "Loader/__init__.mcfunction", initContent.joinToString("\n"))

            // 处理区块
            val waitLines = mutableListOf<String>()
            val processCalls = mutableListOf<String>()
            // Section origins step by 80, so a width of 200 gives 0, 80 and 160; the last section
            // then spans x 160..199 through the minOf below.
            val sx0Range = (0 until cs.size[0] step 80).toList()
            val sz0Range = (0 until cs.size[2] step 80).toList()
            // One counter numbers both column setup steps and process files. A column's wait step
            // takes value N and its m chunk files take N+1..N+m, so no value is both a wait step
            // and a process file.
            var processCounter = 1

            for (sx0 in sx0Range) {
                for (sz0 in sz0Range) {
                    val sx1 = minOf(sx0 + 80, cs.size[0]) - 1
                    val sy1 = cs.size[1] - 1
                    val sz1 = minOf(sz0 + 80, cs.size[2]) - 1
                    val section = cs.split(intArrayOf(sx0, 0, sz0), intArrayOf(sx1, sy1, sz1))

                    // 区块控制
                    waitLines.add("execute if score ProcessCounter StructureLoader matches $processCounter run tickingarea remove ImportProcess_982")
                    waitLines.add("execute if score ProcessCounter StructureLoader matches $processCounter run tickingarea add ~$sx0 ~ ~$sz0 ~${sx0+80} ~ ~${sz0+80} ImportProcess_982")
                    // While CountDownTime is above zero, __loop__ only counts it down and neither
                    // advances ProcessCounter nor runs process files, so the next file waits 300
                    // loop runs.
                    waitLines.add("execute if score ProcessCounter StructureLoader matches $processCounter run scoreboard players set CountDownTime StructureLoader 300")
                    processCounter++

                    // 生成命令并分块
                    val commands = generateCommands(section, ignoreAir, intArrayOf(sx0, 0, sz0))
                    // Each file holds at most 5000 commands, so 12001 commands give files of 5000,
                    // 5000 and 2001. Every command already ends in a newline, which is why the
                    // join uses "".
                    val chunks = commands.chunked(5000)

                    for (chunk in chunks) {
                        val fileName = "Loader/process$processCounter.mcfunction"
                        writeZipEntry(zos, fileName, chunk.joinToString(""))
                        processCalls.add("execute if score CountDownTime StructureLoader matches 0 if score ProcessCounter StructureLoader matches $processCounter run function Loader/process$processCounter")
                        processCounter++
                    }
                }
            }

            // 循环文件
            val loopLines = mutableListOf(
                "execute if score CountDownTime StructureLoader matches 0 run scoreboard players add ProcessCounter StructureLoader 1",
                "execute if score CountDownTime StructureLoader matches 1.. run scoreboard players remove CountDownTime StructureLoader 1",
                "execute if score ProcessCounter StructureLoader matches 11000.. run setblock ~ ~ ~ air",
                "execute if score ProcessCounter StructureLoader matches 11000.. run scoreboard objectives remove StructureLoader"
            )
            // Process calls follow the counter lines, so they see ProcessCounter after this run's
            // increment.
            loopLines.addAll(processCalls)
            writeZipEntry(zos, "Loader/__loop__.mcfunction", loopLines.joinToString("\n"))
            writeZipEntry(zos, "Loader/__wait__.mcfunction", waitLines.joinToString("\n"))
        }
        return baos.toByteArray()
    }

    private fun writeZipEntry(zos: ZipOutputStream, path: String, content: String) {
        zos.putNextEntry(ZipEntry(path))
        // Kotlin's toByteArray defaults to UTF-8, which covers the Chinese tellraw text in the
        // init file.
        zos.write(content.toByteArray())
        zos.closeEntry()
    }

    fun generateCommands(cs: CommonStructure, ignoreAir: Boolean, origin: IntArray): List<String> {
        // A cell stays true until some emitted box covers it, so each block lands in exactly one
        // command.
        val uncovered = BooleanArray(cs.blockIndex.size) { true }
        val palette = cs.blockPalette.map { it.blockString }
        val sx = cs.size[0]; val sy = cs.size[1]; val sz = cs.size[2]
        val cmds = mutableListOf<String>()

        for (i in 0 until sx) {
            for (j in 0 until sy) {
                for (k in 0 until sz) {
                    // The flat index is x-major, then y, then z: with sy=4 and sz=5, cell (2,1,3)
                    // is at (2*4+1)*5+3 = 48.
                    val idx = (i * sy + j) * sz + k
                    val bid = cs.blockIndex[idx]
                    // The scan runs in ascending x, y and z order, so any uncovered cell reached
                    // here is the lowest corner of a new box, and buildCommand only grows it in
                    // the positive direction.
                    if (bid < 0 || (ignoreAir && cs.blockPalette[bid].name == "minecraft:air") || !uncovered[idx]) continue
                    cmds.add(buildCommand(sx, sy, sz, uncovered, palette, origin, cs, i, j, k, bid))
                }
            }
        }
        return cmds
    }

    private fun canFill(uncovered: BooleanArray, cs: CommonStructure, idx: Int, bid: Int): Boolean {
        // A cell can join the current box only if it is still uncovered and holds the same palette
        // index.
        return uncovered[idx] && cs.blockIndex[idx] == bid
    }

    private fun volumeTest(x0: Int, y0: Int, z0: Int, x1: Int, y1: Int, z1: Int): Boolean {
        // Counts the cells of the inclusive box. Callers pass the candidate slice as the upper
        // bound, so the test judges the box as it would be after growing.
        return abs((x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1)) <= 32768
    }

    private fun buildCommand(sx: Int, sy: Int, sz: Int, uncovered: BooleanArray, palette: List<String>, start: IntArray, cs: CommonStructure, x0: Int, y0: Int, z0: Int, bid: Int): String {
        // Upper bounds are exclusive. Growth along x has no volume check and stops at the section
        // width or the first mismatch.
        var x1 = x0 + 1; var y1 = y0 + 1; var z1 = z0 + 1

        // X扩展
        while (x1 < sx && canFill(uncovered, cs, (x1 * sy + y0) * sz + z0, bid)) x1++

        // Z扩展
        while (z1 < sz && volumeTest(x0, y0, z0, x1 - 1, y0, z1)) {
            // A new z row is added only if every cell across x0..x1-1 at z1 matches.
            var ok = true
            for (ii in x0 until x1) if (!canFill(uncovered, cs, (ii * sy + y0) * sz + z1, bid)) { ok = false; break }
            if (!ok) break
            z1++
        }

        // Y扩展
        while (y1 < sy && volumeTest(x0, y0, z0, x1-1, y1, z1-1)) {
            // With an 80 by 80 base, each layer is 6400 blocks, and (y1-y0+1)*6400 <= 32768 allows
            // 5 layers. A uniform section therefore becomes 80x5x80 fills of 32000 blocks each.
            var ok = true
            for (kk in z0 until z1) for (ii in x0 until x1) if (!canFill(uncovered, cs, (ii*sy+y1)*sz+kk, bid)) { ok = false; break }
            if (!ok) break
            y1++
        }

        // 标记已访问
        for (i in x0 until x1) for (j in y0 until y1) for (k in z0 until z1) uncovered[(i*sy+j)*sz+k] = false

        val name = palette[bid]
        // A single cell becomes setblock; otherwise fill takes the inclusive far corner x1-1,
        // y1-1, z1-1, each offset by start so coordinates are relative to the whole structure.
        return if (x0 == x1-1 && y0 == y1-1 && z0 == z1-1) {
            "setblock ~${x0+start[0]} ~${y0+start[1]} ~${z0+start[2]} $name\n"
        } else {
            "fill ~${x0+start[0]} ~${y0+start[1]} ~${z0+start[2]} ~${x1-1+start[0]} ~${y1-1+start[1]} ~${z1-1+start[2]} $name\n"
        }
    }
}
