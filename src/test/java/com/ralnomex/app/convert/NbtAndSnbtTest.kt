/*
 * Round-trip tests for the binary NBT writer and reader and for the SNBT text writer and parser.
 * Values are modelled as maps from name to a (tag id, payload) pair. One shared map holds a value
 * for every tag id from 1 to 12. The binary test runs all six pairings of byte order and
 * compression and checks the leading bytes of each. Other tests pin exact bytes, exact SNBT text
 * and how bare tokens are parsed.
 */
package com.ralnomex.app.convert

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NbtAndSnbtTest {
    /**
     * Nested compounds use the same (tag id, payload) pairs, while lists hold bare payloads.
     * linkedMapOf keeps insertion order, which the exact SNBT string below depends on. The key "a
     * b" and the string with quotes and non-ASCII text exercise quoting and escaping.
     */
    private val all: Map<String, Pair<Int, Any?>> = linkedMapOf(
        "b" to (1 to (-5).toByte()), "s" to (2 to 300.toShort()), "i" to (3 to -70000), "l" to (4 to (1L shl 40)),
        "f" to (5 to 1.5f), "d" to (6 to -2.25), "ba" to (7 to byteArrayOf(1, -2)), "str" to (8 to "水 \"q\""),
        "list" to (9 to listOf(1, 2)), "empty" to (9 to emptyList<Any>()),
        "compounds" to (9 to listOf(linkedMapOf("k" to (8 to "v")))),
        "c" to (10 to linkedMapOf("x" to (3 to 7), "a b" to (1 to 1.toByte()))),
        "ia" to (11 to intArrayOf(1, -1)), "la" to (12 to longArrayOf(Long.MIN_VALUE, 3)),
    )

    /**
     * Arrays compare by identity in assertEquals, so they become lists. Compound entries keep
     * their tag id and have their payload normalised recursively.
     */
    private fun norm(v: Any?): Any? = when (v) {
        is ByteArray -> v.toList()
        is IntArray -> v.toList()
        is LongArray -> v.toList()
        is Map<*, *> -> v.mapValues { (_, p) -> (p as Pair<*, *>).first to norm(p.second) }
        is List<*> -> v.map { norm(it) }
        else -> v
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Test
    fun nbtRoundTripsEveryTagInBothOrdersAndCompressions() {
        for (le in listOf(false, true)) for (comp in listOf(null, "gzip", "zlib")) {
            // "gone" has a null payload. The result is compared with all, which lacks that key, so
            // the round trip must drop it.
            val bytes = NbtParser.write(all + ("gone" to (8 to null)), comp, le)
            val head = hex(bytes.copyOf(2))
            // The gzip magic is 1f8b and a zlib stream starts with 78. Uncompressed data starts
            // with tag 0a (compound), a single byte that byte order cannot change.
            when (comp) {
                "gzip" -> assertEquals("1f8b", head)
                "zlib" -> assertEquals("78", head.take(2))
                else -> assertEquals("0a", head.take(2))
            }
            // The message names the failing byte order and compression pair.
            assertEquals("$le $comp", norm(all), norm(NbtParser.read(bytes, le)))
        }
    }

    @Test
    fun nbtByteOrder() {
        val m = linkedMapOf("i" to (3 to 1), "l" to (4 to 0x0102030405060708L))
        // Big-endian trace: 0a root compound, 0000 empty root name, then 03 int tag, 0001 name
        // length, 69 name "i", 00000001 value. Next come 04 long tag, 0001, 6c name "l",
        // 0102030405060708, and finally 00 ends the compound.
        assertEquals("0a0000" + "030001690000000104" + "00016c0102030405060708" + "00", hex(NbtParser.write(m, null, false)))
        // The same bytes in little-endian order: name lengths become 0100, the int becomes
        // 01000000 and the long's bytes are reversed. Single bytes (tags, name characters, the end
        // tag) stay as they are.
        assertEquals("0a0000" + "030100690100000004" + "01006c0807060504030201" + "00", hex(NbtParser.write(m, null, true)))
    }

    @Test
    fun snbtRoundTrip() {
        val text = SnbtWriter.writeSnbt(all, false)
        // Suffixes mark the type: b byte, s short, L long, f float, d double, and int has none.
        // Array prefixes are [B; [I; [L;, with byte and long elements suffixed and int elements
        // bare. 1L shl 40 prints as 1099511627776. Only the key with a space is quoted.
        assertEquals(
            "{b:-5b,s:300s,i:-70000,l:1099511627776L,f:1.5f,d:-2.25d,ba:[B;1b,-2b],str:\"水 \\\"q\\\"\",list:[1,2],empty:[]," +
                "compounds:[{k:\"v\"}],c:{x:7,\"a b\":1b},ia:[I;1,-1],la:[L;-9223372036854775808L,3L]}",
            text,
        )
        assertEquals(norm(all), norm(SnbtParser.readSnbt(text)))
        // Text written with the flag set must parse back to the same value.
        assertEquals(norm(all), norm(SnbtParser.readSnbt(SnbtWriter.writeSnbt(all, true))))
    }

    @Test
    fun snbtParserBareForms() {
        // true and false become bytes 1 and 0. Single quotes may wrap keys and values, with \' as
        // an escape. 1.5 with no suffix is a double. 300b does not fit a byte, so it stays the
        // string "300b". 2e3f is the float 2000.
        val m = SnbtParser.readSnbt("{ a : true , 'b c':'x\\'y', d:1.5, e:300b, f:2e3f, g:false }")
        assertEquals(
            mapOf("a" to (1 to 1.toByte()), "b c" to (8 to "x'y"), "d" to (6 to 1.5), "e" to (8 to "300b"), "f" to (5 to 2000f), "g" to (1 to 0.toByte())),
            m,
        )
        // Any text after the closing brace is rejected.
        assertThrows(ConversionException::class.java) { SnbtParser.readSnbt("{a:1}x") }
    }
}
