/*
 * Reads big- or little-endian primitives from a byte array through one cursor, which each read
 * moves past the bytes it consumed. NbtParser makes one reader per parse and calls it in stream
 * order, so all reads share this single position. The class has no bounds check of its own: a read
 * past the end throws the array's index exception.
 */
package com.ralnomex.app.convert

internal class OrderReader(
    private val data: ByteArray,
    private var pos: Int,
    private val little: Boolean
) {
    fun readUnsignedByte(): Int = data[pos++].toInt() and 0xFF
    fun readByte(): Byte = data[pos++]

    fun readShort(): Short {
        val b0 = data[pos].toInt() and 0xFF
        val b1 = data[pos + 1].toInt() and 0xFF
        pos += 2
        // Bytes 0x01 0x02 give 258 big-endian and 513 little-endian. The result is signed, so
        // callers mask it with 0xFFFF to use it as a length.
        val n = if (little) (b1 shl 8) or b0 else (b0 shl 8) or b1
        return n.toShort()
    }

    fun readInt(): Int {
        val b0 = data[pos].toInt() and 0xFF
        val b1 = data[pos + 1].toInt() and 0xFF
        val b2 = data[pos + 2].toInt() and 0xFF
        val b3 = data[pos + 3].toInt() and 0xFF
        pos += 4
        return if (little) {
            b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
        } else {
            (b0 shl 24) or (b1 shl 16) or (b2 shl 8) or b3
        }
    }

    fun readLong(): Long {
        // Both words are masked to unsigned before they are combined, so a negative low word
        // cannot sign-fill the high half.
        val lo = readInt().toLong() and 0xFFFFFFFFL
        val hi = readInt().toLong() and 0xFFFFFFFFL
        return if (little) lo or (hi shl 32) else (lo shl 32) or hi
    }

    fun readFloat(): Float = Float.fromBits(readInt())
    fun readDouble(): Double = Double.fromBits(readLong())

    fun readFully(size: Int): ByteArray {
        val arr = ByteArray(size)
        // For arrays, readCount has already bounded size against the remaining data.
        System.arraycopy(data, pos, arr, 0, size)
        pos += size
        return arr
    }

    // Clamps the position to the end of the data
    fun skip(size: Int) {
        pos += size
        if (pos > data.size) pos = data.size
    }

    /**
     * Goes negative only if pos passes the end, which skip prevents by clamping.
     */
    fun remaining(): Int = data.size - pos
}
