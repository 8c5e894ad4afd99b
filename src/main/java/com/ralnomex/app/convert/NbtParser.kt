/*
 * Converts between NBT bytes and a nested map form in which each compound is a map from name to a
 * pair of tag number and value. read inflates gzip or zlib input when it detects it, checks that
 * the root is a compound and drops its name. It then walks the tree recursively through
 * parseCompound and readValue over one OrderReader. write does the reverse with OrderWriter,
 * giving the root an empty name, and can compress the result. Lists hold bare values with no tags,
 * so the writer derives a list's element tag from its values through tagOf; get, child and
 * deepCopy work on the same map form.
 */
package com.ralnomex.app.convert

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.InflaterInputStream

class NbtParser {

    companion object {
        /**
         * Byte order is chosen by the caller, since nothing in the data marks it, and the same
         * flag must be passed to write to get matching bytes back. Compression is detected, so
         * plain, gzip and zlib input all work with no flag.
         */
        @Throws(IOException::class)
        fun read(data: ByteArray, littleEndian: Boolean = false): MutableMap<String, Pair<Int, Any?>> {
            val raw = decompress(data)
            val reader = OrderReader(raw, 0, littleEndian)
            val rootTag = reader.readUnsignedByte()
            // Any other first byte fails here, before any name or value is read.
            if (rootTag != NbtTags.COMPOUND) throw IOException("根标签不是 Compound")
            skipName(reader)
            val root = parseCompound(reader)
            // parseCompound always builds a LinkedHashMap of this type, so the cast holds and keys
            // keep the order they had in the input.
            @Suppress("UNCHECKED_CAST")
            return root as MutableMap<String, Pair<Int, Any?>>
        }

        /**
         * compress takes "gzip" or "zlib"; null or any other string returns the uncompressed
         * bytes.
         */
        @Throws(IOException::class)
        fun write(
            root: Map<String, Pair<Int, Any?>>,
            compress: String? = null,
            littleEndian: Boolean = false
        ): ByteArray {
            val out = ByteArrayOutputStream()
            val writer = OrderWriter(out, littleEndian)
            writer.writeByte(NbtTags.COMPOUND)
            // The root name is always written empty, and read drops whatever root name it finds,
            // so a root name does not survive a round trip.
            writeName(writer, "")
            writeCompound(writer, root)
            val raw = out.toByteArray()
            // use closes each compressing stream before toByteArray runs, which makes it write its
            // trailer; reading the buffer inside the block would give incomplete output.
            return when (compress) {
                "gzip" -> ByteArrayOutputStream().also { bo ->
                    GZIPOutputStream(bo).use { gz -> gz.write(raw) }
                }.toByteArray()
                "zlib" -> ByteArrayOutputStream().also { bo ->
                    DeflaterOutputStream(bo).use { dz -> dz.write(raw) }
                }.toByteArray()
                else -> raw
            }
        }

        // Detects gzip by its magic bytes and zlib by the deflate method in the low nibble of the header
        @Throws(IOException::class)
        private fun decompress(data: ByteArray): ByteArray {
            // Fewer than two bytes cannot hold either header and are returned as they are.
            if (data.size < 2) return data
            val b0 = data[0]
            val b1 = data[1]
            // Uncompressed NBT starts with the compound tag 10 (0x0A), whose low nibble is not 8,
            // so it falls through to the last branch; a first byte such as 0x78 has low nibble 8
            // and is inflated.
            return when {
                b0.toInt() == 0x1F && b1 == 0x8B.toByte() ->
                    GZIPInputStream(data.inputStream()).use { it.readBytes() }
                (b0.toInt() and 0x0F) == 0x08 ->
                    InflaterInputStream(data.inputStream()).use { it.readBytes() }
                else -> data
            }
        }

        private fun skipName(r: OrderReader) {
            // The length is read as an unsigned 16-bit value, and skip clamps at the end of the
            // data, so a bad length does not throw here.
            val len = r.readShort().toInt() and 0xFFFF
            if (len > 0) r.skip(len)
        }

        private fun readName(r: OrderReader): String {
            // Masking turns a stored 0xFFFF into 65535 rather than -1. STRING values are read
            // through this same method.
            val len = r.readShort().toInt() and 0xFFFF
            return String(r.readFully(len), Charsets.UTF_8)
        }

        @Throws(IOException::class)
        private fun writeName(w: OrderWriter, name: String) {
            // The length counts UTF-8 bytes, not characters: "é" writes a length of 2.
            val b = name.toByteArray(Charsets.UTF_8)
            w.writeShort(b.size)
            w.writeBytes(b)
        }

        @Throws(IOException::class)
        private fun readTagged(r: OrderReader): Pair<Int, Any?> {
            // Reads a tag and its payload with no name; an END tag gives END paired with null and
            // reads nothing more.
            val tag = r.readUnsignedByte()
            if (tag == NbtTags.END) return NbtTags.END to null
            return tag to readValue(r, tag)
        }

        @Throws(IOException::class)
        private fun readValue(r: OrderReader, tag: Int): Any? = when (tag) {
            NbtTags.BYTE -> r.readByte()
            NbtTags.SHORT -> r.readShort()
            NbtTags.INT -> r.readInt()
            NbtTags.LONG -> r.readLong()
            NbtTags.FLOAT -> r.readFloat()
            NbtTags.DOUBLE -> r.readDouble()
            // Array lengths go through readCount, so a corrupt count fails with IOException before
            // a huge array is allocated.
            NbtTags.BYTE_ARRAY -> r.readFully(readCount(r, 1))
            NbtTags.STRING -> readName(r)
            NbtTags.LIST -> {
                // A list stores one element tag and then a count; the values are read bare, with
                // no tag or name each, and the element tag is not kept in the result.
                val et = r.readUnsignedByte()
                // One byte is used as a lower bound for each element, whatever the element's real
                // size.
                val n = readCount(r, 1)
                ArrayList<Any?>(n).apply { repeat(n) { add(readValue(r, et)) } }
            }
            NbtTags.COMPOUND -> parseCompound(r)
            NbtTags.INT_ARRAY -> {
                // Four bytes per int: a count of 1000 needs at least 4000 bytes left.
                val n = readCount(r, 4)
                IntArray(n) { r.readInt() }
            }
            NbtTags.LONG_ARRAY -> {
                val n = readCount(r, 8)
                LongArray(n) { r.readLong() }
            }
            else -> throw IOException("未知 NBT 标签: $tag")
        }

        // Reads an element count and checks that the remaining data can hold that many elements
        @Throws(IOException::class)
        private fun readCount(r: OrderReader, elementSize: Int): Int {
            // The product is taken as a Long, so a count near Int.MAX_VALUE times 8 cannot
            // overflow and slip past the check.
            val n = r.readInt()
            if (n < 0 || n.toLong() * elementSize > r.remaining()) {
                throw IOException("NBT 长度无效: $n")
            }
            return n
        }

        @Throws(IOException::class)
        private fun parseCompound(r: OrderReader): Any {
            // Loops until an END tag. A repeated key keeps its first position in the map but holds
            // the last value read for it.
            val map = linkedMapOf<String, Pair<Int, Any?>>()
            while (true) {
                val tag = r.readUnsignedByte()
                if (tag == NbtTags.END) break
                val key = readName(r)
                map[key] = tag to readValue(r, tag)
            }
            return map
        }

        // Entries with a null value are left out of the output
        @Throws(IOException::class)
        private fun writeCompound(w: OrderWriter, map: Map<String, Pair<Int, Any?>>) {
            // Each entry is written as tag byte, name, then payload, and END closes the compound,
            // the inverse of parseCompound.
            for ((k, v) in map) {
                val (t, value) = v
                if (value == null) continue
                w.writeByte(t)
                writeName(w, k)
                writeValue(w, t, value)
            }
            w.writeByte(NbtTags.END)
        }

        @Throws(IOException::class)
        private fun writeValue(w: OrderWriter, tag: Int, value: Any) {
            when (tag) {
                // Numbers are converted, not cast to an exact type, so an Int stored under a BYTE
                // tag writes its low 8 bits.
                NbtTags.BYTE -> w.writeByte((value as Number).toInt())
                NbtTags.SHORT -> w.writeShort((value as Number).toInt())
                NbtTags.INT -> w.writeInt((value as Number).toInt())
                NbtTags.LONG -> w.writeLong((value as Number).toLong())
                NbtTags.FLOAT -> w.writeFloat((value as Number).toFloat())
                NbtTags.DOUBLE -> w.writeDouble((value as Number).toDouble())
                NbtTags.BYTE_ARRAY -> {
                    val arr = value as ByteArray
                    w.writeInt(arr.size)
                    w.writeBytes(arr)
                }
                // Any value under a STRING tag is written through toString.
                NbtTags.STRING -> writeName(w, value.toString())
                NbtTags.LIST -> {
                    // The element tag is taken from the first element; an empty list uses END
                    val list = value as List<*>
                    val elementTag = if (list.isNotEmpty()) tagOf(list[0]) else NbtTags.END
                    w.writeByte(elementTag)
                    w.writeInt(list.size)
                    // Items are written bare, with no tag or name, as readValue reads them; an
                    // empty list writes END as its element tag whatever tag it was read with.
                    for (item in list) writeValue(w, elementTag, item as Any)
                }
                NbtTags.COMPOUND -> {
                    // A nested compound recurses and closes with its own END byte.
                    @Suppress("UNCHECKED_CAST")
                    writeCompound(w, value as Map<String, Pair<Int, Any?>>)
                }
                NbtTags.INT_ARRAY -> {
                    // Each array is written as a 4-byte count followed by its elements in the
                    // chosen byte order.
                    val arr = value as IntArray
                    w.writeInt(arr.size)
                    for (i in arr) w.writeInt(i)
                }
                NbtTags.LONG_ARRAY -> {
                    val arr = value as LongArray
                    w.writeInt(arr.size)
                    for (l in arr) w.writeLong(l)
                }
            }
        }

        /**
         * Maps a value back to its tag using the same types readValue produces; null and any other
         * type give END.
         */
        internal fun tagOf(value: Any?): Int = when (value) {
            is Byte -> NbtTags.BYTE
            is Short -> NbtTags.SHORT
            is Int -> NbtTags.INT
            is Long -> NbtTags.LONG
            is Float -> NbtTags.FLOAT
            is Double -> NbtTags.DOUBLE
            is ByteArray -> NbtTags.BYTE_ARRAY
            is String -> NbtTags.STRING
            is List<*> -> NbtTags.LIST
            is Map<*, *> -> NbtTags.COMPOUND
            is IntArray -> NbtTags.INT_ARRAY
            is LongArray -> NbtTags.LONG_ARRAY
            else -> NbtTags.END
        }

        /**
         * Called as NbtParser[root, "a", "b"]; each key steps into the value of a compound entry.
         * It returns null when a key is missing or a value on the path is not a map, and an empty
         * path returns root itself.
         */
        operator fun get(root: Map<*, *>, vararg path: String): Any? {
            var cur: Any? = root
            for (key in path) {
                if (cur is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    val entry = (cur as Map<String, Pair<Int, Any?>>)[key]
                    cur = entry?.second
                } else return null
            }
            return cur
        }

        /**
         * Returns null when the key is missing, its value is null, or the value is not a map.
         */
        fun child(parent: Map<String, Pair<Int, Any?>>, key: String): Map<String, Pair<Int, Any?>>? {
            val v = parent[key]?.second ?: return null
            @Suppress("UNCHECKED_CAST")
            return v as? Map<String, Pair<Int, Any?>>
        }

        fun deepCopy(root: Map<String, Pair<Int, Any?>>): MutableMap<String, Pair<Int, Any?>> {
            // Maps, lists and arrays are copied, so the result can be changed without touching the
            // source, while numbers and strings are shared because they are immutable.
            // mutableMapOf keeps insertion order, so keys stay in order.
            val out = mutableMapOf<String, Pair<Int, Any?>>()
            for ((k, v) in root) {
                out[k] = v.first to copyValue(v.first, v.second)
            }
            return out
        }

        private fun copyValue(tag: Int, value: Any?): Any? {
            return when (value) {
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    deepCopy(value as Map<String, Pair<Int, Any?>>)
                }
                is List<*> -> {
                    // Each item is copied in turn, so a list of compounds gets fresh maps.
                    ArrayList<Any?>().apply { for (item in value) add(copyValue(tagOf(item), item)) }
                }
                is IntArray -> value.copyOf()
                is LongArray -> value.copyOf()
                is ByteArray -> value.copyOf()
                else -> value
            }
        }
    }
}

/**
 * Top-level shortcut to NbtParser.deepCopy.
 */
fun deepCopyNbt(root: Map<String, Pair<Int, Any?>>): MutableMap<String, Pair<Int, Any?>> =
    NbtParser.deepCopy(root)
