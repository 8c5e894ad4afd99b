package com.ralnomex.app.convert

/** NBT 复合标签 → SNBT 文本 */
object SnbtWriter {
    private val PLAIN_KEY = Regex("[0-9A-Za-z_\\-.+]+")

    /**
     * 把复合标签写成 SNBT，如 {name:"minecraft:stone",val:0s}。
     * pretty 为 true 时复合标签和列表的每一项换行并缩进四格，否则紧凑输出。
     * 数值按标签 id 写出，值的类型不符时经 Number 转换；值为 null 的项不写。
     */
    fun writeSnbt(root: Map<String, Pair<Int, Any?>>, pretty: Boolean): String {
        val sb = StringBuilder()
        writeValue(sb, NbtTags.COMPOUND, root, pretty, 0)
        return sb.toString()
    }

    private fun writeValue(sb: StringBuilder, tag: Int, value: Any, pretty: Boolean, depth: Int) {
        when (tag) {
            NbtTags.BYTE -> sb.append((value as Number).toByte()).append('b')
            NbtTags.SHORT -> sb.append((value as Number).toShort()).append('s')
            NbtTags.INT -> sb.append((value as Number).toInt())
            NbtTags.LONG -> sb.append((value as Number).toLong()).append('L')
            NbtTags.FLOAT -> sb.append((value as Number).toFloat()).append('f')
            NbtTags.DOUBLE -> sb.append((value as Number).toDouble()).append('d')
            NbtTags.BYTE_ARRAY -> (value as ByteArray).joinTo(sb, ",", "[B;", "]") { "${it}b" }
            NbtTags.STRING -> quote(sb, value.toString())
            NbtTags.LIST -> {
                val list = (value as List<*>).filterNotNull()
                items(sb, '[', ']', list.size, pretty, depth) {
                    writeValue(sb, NbtParser.tagOf(list[it]), list[it], pretty, depth + 1)
                }
            }
            NbtTags.COMPOUND -> {
                @Suppress("UNCHECKED_CAST")
                val entries = (value as Map<String, Pair<Int, Any?>>).entries.filter { it.value.second != null }
                items(sb, '{', '}', entries.size, pretty, depth) {
                    val (key, v) = entries[it]
                    if (PLAIN_KEY.matches(key)) sb.append(key) else quote(sb, key)
                    sb.append(if (pretty) ": " else ":")
                    writeValue(sb, v.first, v.second!!, pretty, depth + 1)
                }
            }
            NbtTags.INT_ARRAY -> (value as IntArray).joinTo(sb, ",", "[I;", "]")
            NbtTags.LONG_ARRAY -> (value as LongArray).joinTo(sb, ",", "[L;", "]") { "${it}L" }
            else -> throw ConversionException("未知 NBT 标签: $tag")
        }
    }

    private fun items(sb: StringBuilder, open: Char, close: Char, count: Int, pretty: Boolean, depth: Int, item: (Int) -> Unit) {
        sb.append(open)
        for (i in 0 until count) {
            if (i > 0) sb.append(',')
            if (pretty) sb.append('\n').append("    ".repeat(depth + 1))
            item(i)
        }
        if (pretty && count > 0) sb.append('\n').append("    ".repeat(depth))
        sb.append(close)
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            if (c == '"' || c == '\\') sb.append('\\')
            sb.append(c)
        }
        sb.append('"')
    }
}
