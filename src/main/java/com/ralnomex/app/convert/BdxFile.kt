/*
 * Parses BDX bytes into an author string, a constant string table and an operation list, and
 * replays those operations to find block positions. fromBuffer checks the outer header,
 * Brotli-decompresses the rest, checks the inner header, then reads until TERMINATE. getBlocks
 * walks the operations with a running cursor, and getVolume takes the bounding box of what
 * getBlocks returns.
 */
package com.ralnomex.app.convert

import java.io.ByteArrayInputStream
import org.brotli.dec.BrotliInputStream

/** bdx 文件的解析 */
class BdxFile {
    var author: String = ""
    val constStr = ArrayList<String>()
    val operations = ArrayList<BdxOperation>()

    /**
     * Returns inclusive min and max corners, or 0,0,0 for both when there are no placements. For
     * example, blocks at (1,5,2) and (3,0,2) give (1,0,2) and (3,5,2).
     */
    fun getVolume(): Pair<IntArray, IntArray> {
        var mins = intArrayOf(Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)
        var maxs = intArrayOf(Int.MIN_VALUE, Int.MIN_VALUE, Int.MIN_VALUE)
        var first = true
        for (quad in getBlocks()) {
            val x = quad.x
            val y = quad.y
            val z = quad.z
            if (first) {
                mins = intArrayOf(x, y, z); maxs = intArrayOf(x, y, z); first = false
            } else {
                if (x < mins[0]) mins[0] = x; if (y < mins[1]) mins[1] = y; if (z < mins[2]) mins[2] = z
                if (x > maxs[0]) maxs[0] = x; if (y > maxs[1]) maxs[1] = y; if (z > maxs[2]) maxs[2] = z
            }
        }
        return if (first) intArrayOf(0, 0, 0) to intArrayOf(0, 0, 0) else mins to maxs
    }

    /**
     * The cursor starts at the origin and adds each change op's value to its axis. Each placement
     * op records the current position together with the operation.
     */
    fun getBlocks(): List<Quad> {
        val blocks = ArrayList<Quad>()
        var x = 0; var y = 0; var z = 0
        for (op in operations) {
            when {
                op.code in BdxOps.xChange -> x += op.value
                op.code in BdxOps.yChange -> y += op.value
                op.code in BdxOps.zChange -> z += op.value
                op.code in BdxOps.placeBlockCodes -> blocks.add(Quad(x, y, z, op))
            }
        }
        return blocks
    }

    companion object {
        /**
         * 从 bdx 字节数据构造
         */
        fun fromBuffer(data: ByteArray): BdxFile {
            // The first three raw bytes must be 'B', 'D', '@', and the Brotli data begins at
            // offset 3.
            if (data.size < 3 || data[0].toInt().toChar() != 'B' || data[1].toInt().toChar() != 'D' || data[2].toInt().toChar() != '@') {
                throw ConversionException("不是bdx数据文件")
            }
            val decompressed = try {
                BrotliInputStream(ByteArrayInputStream(data, 3, data.size - 3)).use { it.readBytes() }
            } catch (e: Exception) {
                throw ConversionException("bdx brotli 解压失败: ${e.message}")
            }
            // 解压后校验 BDX 版本头 "BDX\x00"
            if (decompressed.size < 4 ||
                decompressed[0].toInt().toChar() != 'B' ||
                decompressed[1].toInt().toChar() != 'D' ||
                decompressed[2].toInt().toChar() != 'X' ||
                decompressed[3].toInt() != 0
            ) {
                throw ConversionException("不是bdx数据文件")
            }
            val file = BdxFile()
            // Reading starts after the 4-byte inner header, and the author string comes first.
            val reader = ByteArrayReader(decompressed, 4)
            file.author = reader.readString()
            var code: Int
            while (true) {
                code = reader.readByte()
                // A negative code ends the loop just as TERMINATE does. Constant strings go to
                // constStr rather than to operations.
                if (code < 0 || code == BdxOps.TERMINATE) break
                when (code) {
                    BdxOps.CREATE_CONSTANT_STRING -> file.constStr.add(reader.readString())
                    else -> file.operations.add(BdxOperation.fromBytes(code, reader))
                }
            }
            return file
        }
    }
}
