/*
 * Splits a structure into 80-block columns along X and Z and, for each one, writes ticking-area
 * commands and then that column's commands from FunctionCommandEncoder, each prefixed with a
 * slash.
 */
package com.ralnomex.app.convert

object TextCommandEncoder {
    fun encode(cs: CommonStructure, ignoreAir: Boolean): ByteArray {
        val sb = StringBuilder()
        val areaSize = 80

        // Column starts; e.g. width 200 gives 0, 80 and 160, and the split bounds clip the last
        // column to 160..199.
        val xRanges = (0 until cs.size[0] step areaSize).toList()
        val zRanges = (0 until cs.size[2] step areaSize).toList()

        for (dx in xRanges) {
            for (dz in zRanges) {
                val subStruct = cs.split(
                    intArrayOf(dx, 0, dz),
                    intArrayOf(minOf(dx + areaSize, cs.size[0]) - 1, cs.size[1] - 1, minOf(dz + areaSize, cs.size[2]) - 1)
                )
                val origin = intArrayOf(dx, 0, dz)

                sb.append("/tickingarea remove ImportProcess_982\n")
                // The ticking area always spans a full areaSize from the column start, even when
                // the column is clipped.
                sb.append("/tickingarea add ~${dx} ~ ~${dz} ~${dx + areaSize} ~ ~${dz + areaSize} ImportProcess_982\n")

                val commands = FunctionCommandEncoder.generateCommands(subStruct, ignoreAir, origin)
                for (c in commands) {
                    sb.append("/").append(c)
                }
            }
        }
        return sb.toString().toByteArray()
    }
}
