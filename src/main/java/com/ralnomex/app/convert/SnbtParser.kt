package com.ralnomex.app.convert

/** SNBT 文本 → NBT 复合标签，结果与 NbtParser 读出的 Map 形式相同 */
object SnbtParser {
    private const val INT = "[-+]?(?:0|[1-9][0-9]*)"
    private const val DEC = "[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?"
    private val INT_RE = Regex(INT)
    private val BYTE_RE = Regex(INT + "b", RegexOption.IGNORE_CASE)
    private val SHORT_RE = Regex(INT + "s", RegexOption.IGNORE_CASE)
    private val LONG_RE = Regex(INT + "l", RegexOption.IGNORE_CASE)
    private val FLOAT_RE = Regex(DEC + "f", RegexOption.IGNORE_CASE)
    private val DOUBLE_RE = Regex(DEC + "d", RegexOption.IGNORE_CASE)
    // 不带后缀的小数按 double 读，但必须含小数点，以免与整数混淆
    private val DOUBLE_NS_RE = Regex("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", RegexOption.IGNORE_CASE)

    /** 解析一个 SNBT 复合标签；列表元素为裸值，true/false 读作 byte 1/0，格式错误时抛 ConversionException */
    fun readSnbt(text: String): Map<String, Pair<Int, Any?>> {
        val r = Reader(text)
        val root = r.readCompound()
        r.skipSpace()
        if (r.pos < text.length) throw ConversionException("SNBT 末尾有多余内容: 第 ${r.pos} 位")
        return root
    }

    private class Reader(val s: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < s.length && s[pos].isWhitespace()) pos++
        }

        fun peek(): Char {
            skipSpace()
            if (pos >= s.length) throw ConversionException("SNBT 意外结束")
            return s[pos]
        }

        fun expect(c: Char) {
            if (peek() != c) throw ConversionException("SNBT 第 $pos 位应为 '$c'")
            pos++
        }

        fun next(c: Char): Boolean = (peek() == c).also { if (it) pos++ }

        fun readValue(): Pair<Int, Any?> = when (peek()) {
            '{' -> NbtTags.COMPOUND to readCompound()
            '[' -> readListOrArray()
            '"', '\'' -> NbtTags.STRING to readQuoted()
            else -> typed(readPlain())
        }

        fun readCompound(): Map<String, Pair<Int, Any?>> {
            val map = linkedMapOf<String, Pair<Int, Any?>>()
            expect('{')
            if (next('}')) return map
            do {
                val key = if (peek() == '"' || peek() == '\'') readQuoted() else readPlain()
                expect(':')
                map[key] = readValue()
            } while (next(','))
            expect('}')
            return map
        }

        // [B;..] [I;..] [L;..] 为定型数组，其余为列表
        fun readListOrArray(): Pair<Int, Any?> {
            expect('[')
            val type = if (pos + 1 < s.length && s[pos + 1] == ';') s[pos] else null
            if (type == null) return NbtTags.LIST to items { readValue().second }
            pos += 2
            val nums = items {
                typed(readPlain()).second as? Number ?: throw ConversionException("SNBT 数组元素不是数字: 第 $pos 位")
            }
            return when (type) {
                'B' -> NbtTags.BYTE_ARRAY to ByteArray(nums.size) { nums[it].toByte() }
                'I' -> NbtTags.INT_ARRAY to IntArray(nums.size) { nums[it].toInt() }
                'L' -> NbtTags.LONG_ARRAY to LongArray(nums.size) { nums[it].toLong() }
                else -> throw ConversionException("未知 SNBT 数组类型: $type")
            }
        }

        // 读到 ']' 为止的逗号分隔项，'[' 已读过
        fun <T> items(read: () -> T): List<T> {
            val out = ArrayList<T>()
            if (peek() != ']') {
                do out.add(read()) while (next(','))
            }
            expect(']')
            return out
        }

        fun readQuoted(): String {
            val q = s[pos++]
            val sb = StringBuilder()
            while (pos < s.length) {
                val c = s[pos++]
                when {
                    c == q -> return sb.toString()
                    c == '\\' && pos < s.length -> sb.append(s[pos++])
                    else -> sb.append(c)
                }
            }
            throw ConversionException("SNBT 字符串未结束")
        }

        fun readPlain(): String {
            skipSpace()
            val start = pos
            while (pos < s.length && (s[pos].isLetterOrDigit() && s[pos].code < 128 || s[pos] in "_-.+")) pos++
            if (pos == start) throw ConversionException("SNBT 第 $pos 位应为值")
            return s.substring(start, pos)
        }

        // 按后缀判断数值类型；不符合任何数值格式或超出范围的按字符串处理
        fun typed(t: String): Pair<Int, Any?> {
            val v: Pair<Int, Any?>? = when {
                t.equals("true", true) -> NbtTags.BYTE to 1.toByte()
                t.equals("false", true) -> NbtTags.BYTE to 0.toByte()
                BYTE_RE.matches(t) -> t.dropLast(1).toByteOrNull()?.let { NbtTags.BYTE to it }
                SHORT_RE.matches(t) -> t.dropLast(1).toShortOrNull()?.let { NbtTags.SHORT to it }
                LONG_RE.matches(t) -> t.dropLast(1).toLongOrNull()?.let { NbtTags.LONG to it }
                INT_RE.matches(t) -> t.toIntOrNull()?.let { NbtTags.INT to it }
                FLOAT_RE.matches(t) -> t.dropLast(1).toFloatOrNull()?.let { NbtTags.FLOAT to it }
                DOUBLE_RE.matches(t) -> t.dropLast(1).toDoubleOrNull()?.let { NbtTags.DOUBLE to it }
                DOUBLE_NS_RE.matches(t) -> t.toDoubleOrNull()?.let { NbtTags.DOUBLE to it }
                else -> null
            }
            return v ?: (NbtTags.STRING to t)
        }
    }
}
