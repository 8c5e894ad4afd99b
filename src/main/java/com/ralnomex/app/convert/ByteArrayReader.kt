/*
 * Reads values one at a time from a byte array, moving a single cursor that every read method
 * advances past the bytes it consumed. Multi-byte reads come in big-endian forms and in
 * little-endian forms ending in LE. The NBT reader builds only on the little-endian ones, so a
 * compound's names, lengths and numbers are all read low byte first. Length fields go through a
 * bounds check before arrays are allocated or copied, and malformed NBT stops with a
 * ConversionException.
 */
package com.ralnomex.app.convert

class ByteArrayReader(
    private val data: ByteArray,
    private var pos: Int,
) {
    fun readByte(): Int {
        // Past the end this returns -1 instead of throwing; otherwise the mask yields 0..255.
        if (pos >= data.size) return -1
        return data[pos++].toInt() and 0xFF
    }

    /**
     * Example: byte 0xFF reads as 255, which is at least 0x80, so it becomes 255 - 256 = -1.
     */
    fun readByteSigned(): Int = readByte().let { if (it >= 0x80) it - 0x100 else it }

    fun readUShort(): Int = (readByte() shl 8) or readByte()

    fun readShort(): Int {
        val v = readUShort()
        // Two's-complement fold: 0xFFFE (65534) becomes 65534 - 65536 = -2.
        return if (v >= 0x8000) v - 0x10000 else v
    }

    fun readUInt(): Int = (readByte() shl 24) or (readByte() shl 16) or (readByte() shl 8) or readByte()

    fun readInt(): Int = readUInt()

    fun readString(): String {
        val start = pos
        // Scans for a NUL terminator; if there is none, the string runs to the end of data.
        while (pos < data.size && data[pos] != 0.toByte()) pos++
        val s = String(data, start, pos - start, Charsets.UTF_8)
        // Consumes the terminator so that the next read starts after it.
        if (pos < data.size) pos++
        return s
    }

    fun readUShortLE(): Int = readByte() or (readByte() shl 8)

    fun readIntLE(): Int = readByte() or (readByte() shl 8) or (readByte() shl 16) or (readByte() shl 24)

    fun readLongLE(): Long {
        // The mask stops a negative low word from sign-extending: an int of -1 would otherwise set
        // all 64 bits and wipe out high after the OR.
        val low = readIntLE().toLong() and 0xFFFFFFFFL
        val high = readIntLE().toLong() and 0xFFFFFFFFL
        return (high shl 32) or low
    }

    fun readCompoundNbt(): Map<String, Pair<Int, Any>> {
        val rootTag = readByte()
        if (rootTag != NbtTags.COMPOUND) throw ConversionException("NBT 根标签不是 compound (0x%02X)".format(rootTag))
        // The root's name is read only to move past it and is then discarded.
        readNbtName()
        // LinkedHashMap keeps entries in file order, and a repeated name replaces the value but
        // keeps its first position. Each value is paired with its tag so callers know its type.
        val map = linkedMapOf<String, Pair<Int, Any>>()
        while (true) {
            val tag = readByte()
            if (tag == NbtTags.END) break
            val name = readNbtName()
            val value = readNbtValue(tag)
            map[name] = tag to value
        }
        return map
    }

    private fun readNbtName(): String {
        val len = readUShortLE()
        val bytes = readFully(len)
        return String(bytes, Charsets.UTF_8)
    }

    private fun readNbtValue(tag: Int): Any {
        return when (tag) {
            NbtTags.BYTE -> readByteSigned()
            // Same sign fold as readShort, applied to a little-endian short.
            NbtTags.SHORT -> readUShortLE().let { if (it >= 0x8000) it - 0x10000 else it }
            NbtTags.INT -> readIntLE()
            NbtTags.LONG -> readLongLE()
            NbtTags.FLOAT -> Float.fromBits(readIntLE())
            NbtTags.DOUBLE -> Double.fromBits(readLongLE())
            NbtTags.BYTE_ARRAY -> {
                val len = readIntLE()
                checkCount(len, 1)
                readFully(len)
            }
            NbtTags.STRING -> readNbtName()
            NbtTags.LIST -> {
                val eleType = readByte()
                val count = readIntLE()
                checkCount(count, 1)
                val list = ArrayList<Any>(count)
                // Every element shares the list's single element type, and nested lists and
                // compounds recurse.
                for (i in 0 until count) list += readNbtValue(eleType)
                list
            }
            NbtTags.COMPOUND -> {
                // Nested compounds are read like the root but without a leading tag byte or name,
                // ending at an END tag.
                val map = linkedMapOf<String, Pair<Int, Any>>()
                while (true) {
                    val t = readByte()
                    if (t == NbtTags.END) break
                    val n = readNbtName()
                    val v = readNbtValue(t)
                    map[n] = t to v
                }
                map
            }
            NbtTags.INT_ARRAY -> {
                val count = readIntLE()
                checkCount(count, 4)
                IntArray(count) { readIntLE() }
            }
            NbtTags.LONG_ARRAY -> {
                val count = readIntLE()
                checkCount(count, 8)
                LongArray(count) { readLongLE() }
            }
            else -> throw ConversionException("$tag")
        }
    }

    private fun checkCount(count: Int, elementSize: Int) {
        val remaining = (data.size - pos).coerceAtLeast(0)
        // Widening to Long before multiplying prevents overflow. A count of 0x40000000 with 4-byte
        // elements gives 4294967296, which exceeds any remaining byte count instead of wrapping to
        // 0.
        if (count < 0 || count.toLong() * elementSize > remaining) {
            throw ConversionException("$count")
        }
    }

    fun skip(n: Int) {
        pos += n
        // Clamps the cursor to the end of data.
        if (pos > data.size) pos = data.size
    }

    fun readFully(size: Int): ByteArray {
        // Checked first, so a length from the file that is larger than what is left throws before
        // anything is allocated.
        checkCount(size, 1)
        val out = ByteArray(size)
        System.arraycopy(data, pos, out, 0, size)
        pos += size
        return out
    }

    fun readRemaining(): ByteArray = data.copyOfRange(pos, data.size)
}
